/*
 * Robolectric tests for search and settings, run against the local test server. The app resolves
 * ACTION_SEARCH to SearchableActivity, which titles itself with the query as typed. Each new
 * search intent delivered to the same activity swaps between the found stories and an empty view.
 * In settings, each tap moves a category up one place and the order is stored. The main screen
 * then rebuilds its tabs in that order when the settings result comes back.
 */
package com.ralbezo.app;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchSettingsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    private static Intent search(String query) {
        // A search intent as the SearchView sends it, with the query in SearchManager.QUERY.
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    @Test
    public void searchListsTheStoriesFoundOrTheEmptyText() throws Exception {
        // The SearchView's ACTION_SEARCH reaches SearchableActivity
        List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName()), 0);
        assertEquals(SearchableActivity.class.getName(), handlers.get(0).activityInfo.name);

        Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<SearchableActivity> controller =
                Robolectric.buildActivity(SearchableActivity.class, search("Cricket FINAL ")).setup();
        SearchableActivity activity = controller.get();
        // The title keeps the query as typed, including its capitals and trailing space.
        assertEquals("Results for \"Cricket FINAL \"", activity.getSupportActionBar().getTitle().toString());
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.search_recycler);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals("Cricket series final",
                ((TextView) list.getChildAt(0).findViewById(R.id.timeline_title)).getText().toString());

        // newIntent delivers a second search to the same activity, which must replace the earlier
        // results.
        controller.newIntent(search("volcano"));
        final View empty = activity.findViewById(R.id.empty_search);
        TestSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());

        // A search that finds something shows the list again
        controller.newIntent(search("ocean TREATY"));
        TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("Ocean treaty talks",
                ((TextView) list.getChildAt(0).findViewById(R.id.timeline_title)).getText().toString());
    }

    @Test
    public void settingsOrderTheTabsOnReturn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).getNextStartedActivity();
        shadowOf(main).clickMenuItem(R.id.action_menu);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Top Stories", list.getItemAtPosition(0));
        // Each tap moves a category up one place; the top one stays
        for (int position : new int[] {2, 7, 1, 0}) {
            shadowOf(list).performItemClick(position);
        }
        assertEquals("World#Top Stories#India#Business#Sports#Entertain#My Feed#Technology",
                new UserDetailStore(app).getUserDetails().get("category_order"));

        // Even a cancelled result makes the main screen reread the order; it then stores
        // "order_dirty" as "false".
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        ViewGroup tabs = TestSupport.tabs(main);
        assertEquals("World", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Technology", ((TextView) tabs.getChildAt(7)).getText().toString());
        assertEquals("false", new UserDetailStore(app).getUserDetails().get("order_dirty"));
        // The first page lists World's stories at once
        final RecyclerView world = TestSupport.categoryList(main, 0);
        TestSupport.waitFor(() -> world.getAdapter().getItemCount() == 2 && world.getChildCount() == 2);
        assertEquals("Delegates gather for ocean treaty talks",
                ((TextView) world.getChildAt(0).findViewById(R.id.timeline_headline)).getText().toString());
    }
}
