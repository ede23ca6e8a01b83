/*
 * Checks for Google Play Services, registers the device with GCM on a background thread and keeps
 * the returned id in SharedPreferences together with the app's versionCode. getRegistrationId
 * returns the id only while that versionCode still matches, so after an app update the stored id
 * reads as "".
 */
package com.ralbezo.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Keeps this device's GCM registration id. A stored id counts only for the app version that
 * registered it.
 */
public class RegIdStore {

    private static final String PREFS_NAME = "RegIdStore";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String TAG = "GCM Demo";

    /**
     * Filled lazily on the registration thread when still null.
     */
    public GoogleCloudMessaging gcm;
    private final Context context;
    /**
     * Optional; when null, a Play Services failure is only logged, with no toast.
     */
    private final Activity activity;

    public RegIdStore(Context context) {
        this(context, null);
    }

    public RegIdStore(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    // False when the device has no usable Google Play Services; an activity then tells the user
    public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.i(TAG, "Google Play Services unavailable: " + resultCode);
            if (activity != null) {
                Toast.makeText(activity, "Google Play Services are not available", Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    // "" when no id is stored, or when it was stored by another app version
    public String getRegistrationId() {
        SharedPreferences prefs = getPrefs();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // The MIN_VALUE default means an id stored without a version never matches a real
        // versionCode.
        if (prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) != getAppVersion()) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    // Registers with GCM off the main thread and stores the id
    public void registerInBackground() {
        // A new thread per call, since gcm.register blocks on the network.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    storeRegistrationId(gcm.register(context.getString(R.string.gcm_sender_id)));
                } catch (IOException ex) {
                    // On failure nothing is stored, so getRegistrationId keeps returning "" and a
                    // later call can try again.
                    Log.i(TAG, "Registration failed: " + ex.getMessage());
                }
            }
        }).start();
    }

    private void storeRegistrationId(String regId) {
        // Id and version go in one edit so they are written together; commit writes synchronously,
        // here on the registration thread.
        getPrefs().edit()
                .putString(PROPERTY_REG_ID, regId)
                .putInt(PROPERTY_APP_VERSION, getAppVersion())
                .commit();
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private int getAppVersion() {
        try {
            // Reads the versionCode of this app's own package; the checked NameNotFoundException
            // is rethrown unchecked.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
