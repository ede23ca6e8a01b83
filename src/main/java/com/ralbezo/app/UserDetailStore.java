/*
 * Holds string user details in a map that mirrors a private SharedPreferences file. Each value is
 * stored under "cookie_" plus its key, and a comma-joined list of all keys is stored under
 * "names"; the constructor reads that list back to rebuild the map. Every write updates the map,
 * then commits the value together with the refreshed key list, so keys must not contain commas.
 */
package com.ralbezo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserDetailStore {
    public static final String USER_PREFS = "UserPrefsFile";
    /**
     * The shared instance from getInstance; the public constructors still create separate
     * instances, each with its own map loaded at creation.
     */
    private static UserDetailStore instance = null;
    private static final String USER_DETAIL_NAME_PREFIX = "cookie_";
    private static final String USER_DETAIL_NAMES = "names";
    static final String FULLNAME = "fullname";
    static final String EMAIL = "email";
    static final String MYFEED = "myfeed";
    static final String CATEGORY_ORDER = "category_order";
    static final String FIRSTNAME = "firstname";
    static final String USERNAME = "username";
    static final String PICTURE = "picture";
    static final String SHOW_ONBOARDING = "showonboarding";
    static final String SHOWLOGIN = "showlogin";
    private final SharedPreferences userPrefs;
    private final ConcurrentHashMap<String, String> userDetails;
    private static final String LOG_TAG = "UserSharedPreferences";

    public static UserDetailStore getInstance(Context context) {
        // Created lazily on the first call; later calls ignore their context.
        if (instance == null) {
            instance = new UserDetailStore(context);
        }

        return instance;
    }

    public UserDetailStore(Context context) {
        this(context, USER_PREFS);
    }

    public UserDetailStore(Context context, String prefsName) {
        userPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        userDetails = new ConcurrentHashMap<String, String>();
        String storedNames = userPrefs.getString(USER_DETAIL_NAMES, null);

        if (storedNames != null) {
            // A names value "fullname,myfeed" reads cookie_fullname and cookie_myfeed; a name with
            // no stored value is left out of the map.
            String[] names = TextUtils.split(storedNames, ",");
            for (String name : names) {
                String encodedUserDetail = userPrefs.getString(USER_DETAIL_NAME_PREFIX + name, null);
                if (encodedUserDetail != null) {
                    userDetails.put(name, encodedUserDetail);
                }
            }
        }
    }

    public void addUserDetail(String key, String value) {
        userDetails.put(key, value);

        SharedPreferences.Editor prefsWriter = userPrefs.edit();
        prefsWriter.putString(USER_DETAIL_NAMES, TextUtils.join(",", userDetails.keySet()));
        prefsWriter.putString(USER_DETAIL_NAME_PREFIX + key, value);
        // commit writes synchronously, so the value is stored when this returns.
        prefsWriter.commit();
    }

    public void debugPrint() {
        for (String key : userDetails.keySet()) {
            String value = userDetails.get(key);
            Log.d("debugPrint", key + " " + value);
        }
    }

    public void addUserDetails(Map<String, String> userDetails) {
        SharedPreferences.Editor prefsWriter = userPrefs.edit();

        for (String key : userDetails.keySet()) {
            String value = userDetails.get(key);
            this.userDetails.put(key, value);
            prefsWriter.putString(USER_DETAIL_NAME_PREFIX + key, value);
        }
        // The key list is written once after the loop and covers both old and new keys.
        prefsWriter.putString(USER_DETAIL_NAMES, TextUtils.join(",", this.userDetails.keySet()));
        prefsWriter.commit();
    }

    public Map<String, String> getUserDetails() {
        // Returns the live map, so changes made through it reach memory but not the preferences
        // file.
        return userDetails;
    }

    public void clear() {
        SharedPreferences.Editor prefsWriter = userPrefs.edit();
        // Read before the loop because the map is emptied below.
        String showLoginString = userDetails.get(SHOWLOGIN);

        for (String key : userDetails.keySet()) {
            prefsWriter.remove(USER_DETAIL_NAME_PREFIX + key);
        }

        prefsWriter.remove(USER_DETAIL_NAMES);
        prefsWriter.commit();
        userDetails.clear();
        // Keep the login flag across a clear, if it was set
        if (showLoginString != null) {
            addUserDetail(SHOWLOGIN, showLoginString);
        }
    }
}
