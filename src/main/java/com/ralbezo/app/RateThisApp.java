/*
 * Stores an install time and a launch count in its own SharedPreferences file; onStart updates
 * them on each launch and showRateDialogIfNeeded reads them to decide whether to ask. The dialog's
 * buttons either set the opt-out flag for good or restart the counting from now.
 */
package com.ralbezo.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

/**
 * Counts launches and, once the app has been launched or installed long enough, asks the user to
 * rate it, until the user rates it or declines.
 */
public class RateThisApp {

    private static final String PREF_NAME = "RateThisApp";
    private static final String KEY_INSTALL_DATE = "rta_install_date";
    private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    private static final String KEY_OPT_OUT = "rta_opt_out";
    /**
     * Days after the stored install time, and launches, before the dialog is due; either one
     * reaching its limit is enough.
     */
    static final int INSTALL_DAYS = 7;
    static final int LAUNCH_TIMES = 10;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // Counts this launch; the first launch also stores the install date
    public static void onStart(Context context) {
        SharedPreferences pref = prefs(context);
        SharedPreferences.Editor editor = pref.edit();
        // 0 is the default for a missing key, so only the first call records the time.
        if (pref.getLong(KEY_INSTALL_DATE, 0) == 0) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, pref.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        // apply writes in the background without blocking the caller.
        editor.apply();
    }

    static boolean shouldShowRateDialog(Context context) {
        SharedPreferences pref = prefs(context);
        if (pref.getBoolean(KEY_OPT_OUT, false)) {
            return false;
        }
        // A missing install time defaults to now, giving 0 ms installed. Example: 3 launches and 8
        // days installed gives 691,200,000 ms, past the 604,800,000 ms limit, so the dialog is
        // due.
        long installedFor = System.currentTimeMillis() - pref.getLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        return pref.getInt(KEY_LAUNCH_TIMES, 0) >= LAUNCH_TIMES
                || installedFor >= INSTALL_DAYS * 24L * 60 * 60 * 1000;
    }

    /**
     * The context must be able to show a dialog, such as an activity.
     */
    public static void showRateDialogIfNeeded(final Context context) {
        if (!shouldShowRateDialog(context)) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("Rate Ralbezo")
                .setMessage("If you enjoy Ralbezo, please take a moment to rate it.")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After the store page is opened, the opt-out keeps the dialog from coming
                        // back.
                        launchRateIntent(context);
                        prefs(context).edit().putBoolean(KEY_OPT_OUT, true).apply();
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Counting starts again from now
                        prefs(context).edit().putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
                                .putInt(KEY_LAUNCH_TIMES, 0).apply();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining sets the same flag as rating, so either ends all later
                        // prompts.
                        prefs(context).edit().putBoolean(KEY_OPT_OUT, true).apply();
                    }
                })
                .show();
    }

    // Opens the app's store page, in the store app when there is one
    public static void launchRateIntent(Context context) {
        String appPackage = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
        }
    }
}
