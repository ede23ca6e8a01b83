package com.ralbezo.app;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the timeline and summary screens: holds the shown timeline, tracks its opening, gives its
 * web address and handles the share footer's buttons.
 */
public abstract class ContentActivity extends AppCompatActivity {

    Timeline timeline;

    /**
     * Tracks the opening on both Mixpanel instances. A null timeline is tracked without its
     * properties.
     */
    void trackOpen(Timeline timeline, boolean isSummary) {
        JSONObject props = new JSONObject();
        try {
            props.put("type", isSummary ? "summary" : "timeline");
            if (timeline != null) {
                props.put("storyid", timeline.getId());
                props.put("title", timeline.getTitle());
            }
        } catch (JSONException e) {
            Log.i("Exception", "Error received while tracking timeline open");
        }
        CommonHelper.getMixpanel(getApplicationContext()).track("Timeline Opened", props);
        CommonHelper.getAppMixpanel(getApplicationContext()).track("Timeline Opened", props);
    }

    // The story's web address, for example BASE_URL + "story/42"
    String getShareUrl() {
        return StorylineRestClient.BASE_URL + "story/" + timeline.getId();
    }

    public abstract boolean shareTimeline(boolean useNativeFacebook, boolean useNativeTwitter);

    // Share footer buttons (timeline_share)
    public void shareFacebook(View v) {
        shareTimeline(true, false);
    }

    public void shareTwitter(View v) {
        shareTimeline(false, true);
    }

    public void shareOther(View v) {
        shareTimeline(false, false);
    }
}
