/*
 * Robolectric tests of the main screen against the local test server. They cover first-start
 * defaults, onboarding, the eight category tabs and their lists, device registration and the feed
 * the server keeps for the device. They also cover pull to refresh, falling back to cached lists
 * when requests fail, the stored tab order with My Feed, and the share and rate menu items and
 * dialog. Background work is awaited with TestSupport.waitFor. One test stops the server and
 * restarts it on the same port in a finally block, so the tests after it can still reach it.
 */
package com.ralbezo.app;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import newsserver.NewsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The running application, used for the preference stores and for activities started through
     * it.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Only rows already laid out have a holder, so callers wait for the list's children first.
     */
    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartStoresDefaultsOpensOnboardingAndListsTopStories() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A first start stores the default category order, turns the login flag on and the
        // onboarding flag off, and starts Onboarding.
        Map<String, String> details = new UserDetailStore(activity).getUserDetails();
        assertEquals(MainActivity.getDefaultOrder(), details.get("category_order"));
        assertEquals("true", details.get("showlogin"));
        assertEquals("false", details.get("showonboarding"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Onboarding.class.getName(), started.getComponent().getClassName());

        ViewGroup tabs = TestSupport.tabs(activity);
        // One tab for each entry of MainActivity.CATEGORIES, in that order; each has a top
        // compound drawable, the one at index 1.
        assertEquals(8, tabs.getChildCount());
        for (int i = 0; i < 8; i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            assertEquals(MainActivity.CATEGORIES[i], tab.getText().toString());
            assertNotNull(tab.getCompoundDrawables()[1]);
        }

        final RecyclerView list = TestSupport.categoryList(activity, 0);
        // Top Stories lists eight stories, drawn from every category.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 8);
        // The newest story of all categories comes first
        assertEquals("Central bank holds interest rates steady", rowText(list, 0, R.id.timeline_headline));
        // The device registers in the background
        TestSupport.waitFor(() -> !new RegIdStore(app).getRegistrationId().isEmpty());
        // A page view must be recorded under both analytics tokens.
        TestSupport.waitFor(() -> TestSupport.trackedEvents(app, R.string.mixpanel_token).contains("News Page View")
                && TestSupport.trackedEvents(app, R.string.app_mixpanel_token).contains("News Page View"));
    }

    @Test
    public void laterStartSendsTheRegisteredIdAndStoresTheDeviceFeed() throws Exception {
        // The first start registers the device and stores its id.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor(() -> !new RegIdStore(app).getRegistrationId().isEmpty());
        String regid = new RegIdStore(app).getRegistrationId();

        // The REST client's blocking post, as the app sets it up
        StorylineRestClient.sync_post("user/follow_story",
                new com.loopj.android.http.RequestParams("storyid", "401", "regid", regid),
                new com.loopj.android.http.JsonHttpResponseHandler());

        // The next start fetches the device's feed and stores it under "myfeed" as the quoted id.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor(() -> "\"401\"".equals(new UserDetailStore(app).getUserDetails().get("myfeed")));
    }

    @Test
    public void tappedTabListsItsCategoryWithPublisherDateAndHeadline() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup tabs = TestSupport.tabs(activity);
        tabs.getChildAt(5).performClick();
        TestSupport.waitFor(() -> true);
        // Tapping a tab selects it and clears the selection of tab 0.
        assertTrue(tabs.getChildAt(5).isSelected());
        assertFalse(tabs.getChildAt(0).isSelected());

        // "Entertain" asks for app/category/Entertainment
        final RecyclerView list = TestSupport.categoryList(activity, 5);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        assertEquals("CULTURE BEAT", rowText(list, 0, R.id.timeline_title));
        assertEquals("Old concert hall reopens after restoration", rowText(list, 0, R.id.timeline_headline));
        // Row dates are shown relative to now, so only the "ago" ending is checked.
        assertTrue(rowText(list, 0, R.id.timeline_date).endsWith("ago"));
        assertEquals("Film festival opens with a silent comedy", rowText(list, 1, R.id.timeline_headline));
    }

    @Test
    public void pullToRefreshReloadsTheTabsAndStopsTheSpinner() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = TestSupport.categoryList(activity, 0);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 8);

        // The list's grandparent is the SwipeRefreshLayout.
        final SwipeRefreshLayout layout = (SwipeRefreshLayout) ((View) list.getParent()).getParent();
        layout.setRefreshing(true);
        // SwipeRefreshLayout has no getter for its listener, so it is read from the private field
        // and called as a pull would call it.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(layout, "mListener");
        listener.onRefresh();
        // The spinner must stop once the reload ends, and the list keeps its eight stories.
        TestSupport.waitFor(() -> !layout.isRefreshing());
        assertEquals(8, list.getAdapter().getItemCount());
    }

    @Test
    public void failedRequestShowsTheCachedListAndOneNetworkToast() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        final RecyclerView cached = TestSupport.categoryList(first.get(), 1);
        // The first run fills the cache for tab 1 with two stories.
        TestSupport.waitFor(() -> cached.getAdapter().getItemCount() == 2);
        // The first activity is torn down before the server stops, so its requests are finished.
        first.pause().stop().destroy();

        // The port is kept so the server can be restarted on it in the finally block.
        int port = java.net.URI.create(StorylineRestClient.BASE_URL).getPort();
        NewsServer.stop();
        try {
            // No active network, as well as no server.
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            final RecyclerView list = TestSupport.categoryList(activity, 1);
            final SwipeRefreshLayout layout = (SwipeRefreshLayout) ((View) list.getParent()).getParent();
            // The failed request falls back to the two cached stories and still stops the spinner.
            TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2 && !layout.isRefreshing());
            assertEquals("COASTAL HERALD", rowText(list, 0, R.id.timeline_title));

            // Every tab fails again, and one toast is shown until the next refresh
            int toasts = ShadowToast.shownToastCount();
            SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(layout, "mListener");
            listener.onRefresh();
            TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts);
            TestSupport.waitFor(() -> !layout.isRefreshing());
            // Refreshing fails every tab, yet exactly one more toast is shown.
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals("Network not Working", ShadowToast.getTextOfLatestToast());
        } finally {
            NewsServer.start(port);
        }
    }

    @Test
    public void errorAnswerWithAJsonBodyShowsTheCachedList() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final DatabaseBackend db = DatabaseBackend.getInstance(activity);
        TestSupport.waitFor(() -> db.getCategoryData("India") != null);
        // The server answers an unknown category with 404 and a JSON body
        db.writeCategoryData("Politics", db.getCategoryData("India"));
        CategoryFragment fragment = CategoryFragment.newInstance("Politics");
        // commitNow adds the fragment at once, so its view exists on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        final RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.timeline_recycler);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        assertEquals("COASTAL HERALD", rowText(list, 0, R.id.timeline_title));
    }

    @Test
    public void myFeedInTheStoredOrderShowsItsEmptyText() throws Exception {
        // Stored before the activity is built, so the tabs follow this order.
        new UserDetailStore(app).addUserDetail("category_order",
                "My Feed#Top Stories#India#World#Business#Sports#Entertain#Technology");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup tabs = TestSupport.tabs(activity);
        assertEquals("My Feed", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Top Stories", ((TextView) tabs.getChildAt(1)).getText().toString());

        final RecyclerView list = TestSupport.categoryList(activity, 0);
        final View empty = ((View) list.getParent()).findViewById(R.id.empty_feed);
        TestSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // With nothing followed, the empty view shows and the list is hidden.
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void shareAppAndRateAppStartTheirIntents() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the Onboarding intent so the next reads return the menu intents.
        shadowOf(activity).getNextStartedActivity();

        shadowOf(activity).clickMenuItem(R.id.action_share_app);
        // Sharing the app goes through a chooser started through the application.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Ralbezo - News App https://play.google.com/store/apps/details?id=com.ralbezo.app",
                share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.action_rate_app);
        // Rating opens the store's market URI for the package.
        assertEquals("market://details?id=com.ralbezo.app",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void rateDialogIsOfferedOnceLaunchesAreDueUntilDeclined() throws Exception {
        // One launch short of LAUNCH_TIMES, so the dialog is not due yet.
        for (int i = 1; i < RateThisApp.LAUNCH_TIMES; i++) {
            RateThisApp.onStart(app);
        }
        assertFalse(RateThisApp.shouldShowRateDialog(app));

        // This start counts the last launch and shows the dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(() -> true);

        // After declining, a further launch does not make the dialog due again.
        RateThisApp.onStart(app);
        assertFalse(RateThisApp.shouldShowRateDialog(app));
    }
}
