package com.ralbezo.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import newsserver.NewsServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in news server once and waits on the app's asynchronous work. */
class TestSupport {

    static final String PROPERTY = "storyline.base_url";

    // Before StorylineRestClient is first loaded, so BASE_URL points at the stand-in. The cache's
    // singleton is dropped, as each test has a new application and data folder.
    static void startServer() throws Exception {
        if (System.getProperty(PROPERTY) == null) {
            System.setProperty(PROPERTY, NewsServer.start(0));
        }
        DatabaseBackend cache = ReflectionHelpers.getStaticField(DatabaseBackend.class, "instance");
        if (cache != null) {
            cache.close();
            ReflectionHelpers.setStaticField(DatabaseBackend.class, "instance", null);
        }
    }

    // Runs the main looper until the condition holds, for at most ten seconds
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Advancing the clock also lets delayed work on background loopers (Picasso's) run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    // The tab views of MainActivity's tab strip
    static ViewGroup tabs(MainActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
    }

    // The list of the category tab at this position
    static RecyclerView categoryList(MainActivity activity, int position) {
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        return (RecyclerView) fragment.getView().findViewById(R.id.timeline_recycler);
    }

    // The names of the events Mixpanel stored for the project of this token setting
    static List<String> trackedEvents(Context context, int tokenId) throws Exception {
        String token = context.getString(tokenId);
        List<String> events = new ArrayList<>();
        if (!context.getDatabasePath("mixpanel").exists()) {
            return events;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("mixpanel").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT data FROM events", null)) {
            while (cursor.moveToNext()) {
                JSONObject event = new JSONObject(cursor.getString(0));
                if (token.equals(event.getJSONObject("properties").getString("token"))) {
                    events.add(event.getString("event"));
                }
            }
        } finally {
            db.close();
        }
        return events;
    }
}
