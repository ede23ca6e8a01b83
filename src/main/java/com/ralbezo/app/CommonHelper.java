package com.ralbezo.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Date;

/**
 * Helpers shared by the screens: the two Mixpanel instances, relative dates and sharing.
 */
public class CommonHelper {

    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private static final String TWITTER_PACKAGE = "com.twitter.android";

    // News events; the token is the mixpanel_token setting
    public static MixpanelAPI getMixpanel(Context context) {
        return MixpanelAPI.getInstance(context, context.getString(R.string.mixpanel_token));
    }

    // App usage events; the token is the app_mixpanel_token setting
    public static MixpanelAPI getAppMixpanel(Context context) {
        return MixpanelAPI.getInstance(context, context.getString(R.string.app_mixpanel_token));
    }

    // Time from the date to now, for example "3 hours ago"
    public static String getTimeDisplay(Date date) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Starts a share of the title and URL: straight to the Facebook or Twitter app when asked and
     * installed, else through a chooser. Returns whether a share screen was started.
     */
    public static boolean shareUrl(Context context, String url, String title,
                                   boolean useNativeFacebook, boolean useNativeTwitter) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        share.putExtra(Intent.EXTRA_TEXT, title + " " + url);

        String app = useNativeFacebook ? FACEBOOK_PACKAGE : (useNativeTwitter ? TWITTER_PACKAGE : null);
        Intent intent = Intent.createChooser(share, title);
        if (app != null && context.getPackageManager().getLaunchIntentForPackage(app) != null) {
            share.setPackage(app);
            intent = share;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
