/*
 * Stand-in for the device's Google Play Services, which no registry serves: the check always finds
 * them present, so the app's GCM registration runs through the GoogleCloudMessaging stand-in.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
