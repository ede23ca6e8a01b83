#!/usr/bin/env bash
# Puts the AARs that Maven copied to target/aar on the class path and links all resources.
# Unzips each AAR's classes.jar and libs/*.jar into target/classes, merges their assets, runs
# Debian's aapt once over src/main/res and every AAR's res to write R for the app and each AAR
# package, and writes the test_config.properties that Robolectric reads for binary resources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/unpacked" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/unpacked" "$t/assets" "$t/classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aar/*.aar; do
  d="$t/unpacked/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$t/classes"
  for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"; done
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$t/assets/"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
# robototextview and appcompat both define attr fontFamily; appcompat's stays.
rtv=$(ls -d "$t"/unpacked/*robototextview*)
perl -0 -i -pe 's#<attr name="fontFamily">.*?</attr>##s' "$rtv/res/values/values.xml"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.ralbezo.app | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A "$t/assets" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.ralbezo.app
PROPS
