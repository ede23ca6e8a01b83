/*
 * Robolectric tests for the story screens. Each test runs against the local test server and starts
 * from a MainActivity whose Top Stories tab lists eight stories. Tapping a row starts a summary or
 * timeline screen and passes the story's JSON in the "timeline" extra. The tests build that screen
 * from the started intent. They then check its rows, year headers, follow button, sharing, image
 * loading on recycled rows and the Business collection pager. Analytics are checked by reading the
 * events tracked under both tokens through TestSupport.trackedEvents.
 */
package com.ralbezo.app;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.software.shell.fab.ActionButton;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    /**
     * The running application, used for the preference stores, the package manager and activities
     * started outside an activity.
     */
    private Application app;
    /**
     * A fresh MainActivity for each test, whose first tab supplies the stories the screens are
     * built from.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The server must be up before MainActivity is set up, because setup already loads the
        // category lists.
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the intent MainActivity starts during setup, so the next getNextStartedActivity
        // call returns the intent of a tapped row.
        shadowOf(main).getNextStartedActivity();
        // Tests only go on once the background registration has stored a non-empty id.
        TestSupport.waitFor(() -> !new RegIdStore(app).getRegistrationId().isEmpty());
    }

    // Taps the Top Stories row at this position and returns the intent it started
    private Intent openTopStory(int position) throws Exception {
        // Tab 0 is Top Stories here, because setUp stores no category order.
        final RecyclerView list = TestSupport.categoryList(main, 0);
        // The row must be a laid-out child before its holder can be found and clicked, so the wait
        // also checks the child count.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 8 && list.getChildCount() > position);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    // The row at this position, scrolled into view
    private static View row(final RecyclerView list, final int position) throws Exception {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
        // is scrolled into view and waited for first.
        list.scrollToPosition(position);
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads from the application's shadow, which records activities started through the
     * application as well as through the activity.
     */
    private Intent sharedIntent() {
        Intent started = shadowOf(app).getNextStartedActivity();
        // A share may arrive wrapped in a chooser, so the target intent is unwrapped from
        // EXTRA_INTENT in that case.
        return Intent.ACTION_CHOOSER.equals(started.getAction())
                ? (Intent) started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
    }

    @Test
    public void rowsOpenTimelineOrSummaryScreens() throws Exception {
        // Row 0 holds a story that opens as a summary and row 1 one that opens as a timeline; each
        // intent carries the story's JSON.
        Intent summary = openTopStory(0);
        assertEquals(SummaryActivity.class.getName(), summary.getComponent().getClassName());
        assertTrue(summary.getStringExtra("timeline").contains("Central bank rate decision"));
        Intent timeline = openTopStory(1);
        assertEquals(TimelineActivity.class.getName(), timeline.getComponent().getClassName());
        assertTrue(timeline.getStringExtra("timeline").contains("Solar battery breakthrough"));
    }

    @Test
    public void timelineScreenShowsCoverYearsArticlesAndFooterAndOpensArticles() throws Exception {
        // Builds the screen from the exact intent the row started, as the system would.
        TimelineActivity activity = Robolectric.buildActivity(TimelineActivity.class, openTopStory(1)).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.article_recycler);
        // The four items are the cover at 0, two articles at 1 and 2, and the share footer at 3.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Timeline: Solar battery breakthrough", text(row(list, 0), R.id.timeline_title));
        View first = row(list, 1);
        assertEquals("Lab reports a cheaper solar battery design", text(first, R.id.article_headline));
        assertEquals("Oct 30", text(first, R.id.article_date));
        assertEquals("Tech Ledger", text(first, R.id.article_publisher_name));
        assertEquals("Dec 15", text(row(list, 2), R.id.article_date));
        ArticleAdapter adapter = (ArticleAdapter) list.getAdapter();
        // Header ids are article years: the Oct 30 article falls in 2025 and the Dec 15 article in
        // 2026, so the rows show only the day while the headers group them by year.
        assertEquals(2025, adapter.getHeaderId(1));
        assertEquals(2026, adapter.getHeaderId(2));
        assertTrue(row(list, 3).findViewById(R.id.share_other) != null);
        // The screen must record "Timeline Opened" under both analytics tokens.
        TestSupport.waitFor(() -> TestSupport.trackedEvents(app, R.string.mixpanel_token).contains("Timeline Opened")
                && TestSupport.trackedEvents(app, R.string.app_mixpanel_token).contains("Timeline Opened"));

        row(list, 1).performClick();
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        // The article address is BASE_URL + "article/<story id>/<article index>"; row 1 is article
        // 0 of story 601.
        String url = StorylineRestClient.BASE_URL + "article/601/0";
        assertEquals(url, article.getStringExtra("article_url"));
        TestSupport.waitFor(() -> TestSupport.trackedEvents(app, R.string.app_mixpanel_token).contains("Full Article Opened"));

        ArticleActivity page = Robolectric.buildActivity(ArticleActivity.class, article).setup().get();
        // ArticleActivity loads the passed address straight into its WebView.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.article_web)).getLastLoadedUrl());
    }

    @Test
    public void followAndUnfollowReachTheServerAndMyFeed() throws Exception {
        Intent intent = openTopStory(1);
        // Stored before any later MainActivity is built, so that activity puts My Feed on tab 0.
        new UserDetailStore(app).addUserDetail("category_order",
                "My Feed#Top Stories#India#World#Business#Sports#Entertain#Technology");
        TimelineActivity activity = Robolectric.buildActivity(TimelineActivity.class, intent).setup().get();
        ActionButton button = (ActionButton) activity.findViewById(R.id.action_button);
        // A story that is not followed starts with the follow icon.
        assertEquals(R.drawable.ic_follow, shadowOf(button.getImage()).getCreatedFromResId());

        button.performClick();
        assertEquals("Following this topic", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_unfollow, shadowOf(button.getImage()).getCreatedFromResId());
        // The followed ids are stored under "myfeed" as a quoted string, here "\"601\"" for the
        // one story.
        assertEquals("\"601\"", new UserDetailStore(app).getUserDetails().get("myfeed"));
        // A new MainActivity reads the stored order, so tab 0 is My Feed and lists only the
        // followed story.
        final RecyclerView feed = TestSupport.categoryList(Robolectric.buildActivity(MainActivity.class).setup().get(), 0);
        TestSupport.waitFor(() -> feed.getAdapter().getItemCount() == 1 && feed.getChildCount() == 1);
        assertEquals("Lab reports a cheaper solar battery design", text(feed.getChildAt(0), R.id.timeline_headline));

        button.performClick();
        assertEquals(R.drawable.ic_follow, shadowOf(button.getImage()).getCreatedFromResId());
        // Unfollowing the only story leaves "myfeed" empty, which makes My Feed show its empty
        // view instead of the list.
        assertEquals("", new UserDetailStore(app).getUserDetails().get("myfeed"));
        final RecyclerView emptyFeed = TestSupport.categoryList(Robolectric.buildActivity(MainActivity.class).setup().get(), 0);
        final View empty = ((View) emptyFeed.getParent()).findViewById(R.id.empty_feed);
        TestSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // Follow and unfollow events are each checked under one of the two tokens.
        TestSupport.waitFor(() -> TestSupport.trackedEvents(app, R.string.mixpanel_token).contains("Timeline Unfollowed")
                && TestSupport.trackedEvents(app, R.string.app_mixpanel_token).contains("Timeline Followed"));
    }

    @Test
    public void shareFromMenuAndFooterSendsTitleAndStoryAddress() throws Exception {
        TimelineActivity activity = Robolectric.buildActivity(TimelineActivity.class, openTopStory(1)).setup().get();
        // Timeline shares read "Timeline on <title> - Ralbezo " followed by BASE_URL +
        // "story/<id>".
        String text = "Timeline on Solar battery breakthrough - Ralbezo " + StorylineRestClient.BASE_URL + "story/601";
        // The menu share may be wrapped in a chooser, so it is read through sharedIntent.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        assertEquals(text, sharedIntent().getStringExtra(Intent.EXTRA_TEXT));

        // Twitter's app is installed: the footer's Twitter button shares straight to it
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.android.Compose";
        // Registers a launcher entry for the Twitter package, so the package manager query for it
        // finds one.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.twitter.android"), twitter);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.article_recycler);
        // Row 3 is the share footer.
        row(list, 3).findViewById(R.id.share_twitter).performClick();
        Intent shared = shadowOf(app).getNextStartedActivity();
        // With the app found, the intent is aimed at its package directly, with the same text as
        // the menu share.
        assertEquals("com.twitter.android", shared.getPackage());
        assertEquals(text, shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void summaryScreenShowsHeaderBulletsFooterAndOpensTheArticle() throws Exception {
        SummaryActivity activity = Robolectric.buildActivity(SummaryActivity.class, openTopStory(0)).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.summary_recycler);
        // The four items are the header at 0, two summary entries at 1 and 2, and the share footer
        // at 3.
        assertEquals(4, list.getAdapter().getItemCount());
        View header = row(list, 0);
        assertEquals("Central bank holds interest rates steady", text(header, R.id.summary_title));
        assertEquals("Dec 16", text(header, R.id.summary_article_date));
        assertEquals("Finance Post", text(header, R.id.summary_publisher_name));
        CharSequence unit = ((TextView) row(list, 1).findViewById(R.id.summary_text)).getText();
        assertEquals("The central bank kept its main rate unchanged for a third meeting.", unit.toString());
        // Each summary entry carries exactly one BulletSpan over its text.
        assertEquals(1, ((Spanned) unit).getSpans(0, unit.length(), BulletSpan.class).length);
        assertTrue(row(list, 3).findViewById(R.id.share_facebook) != null);

        shadowOf(activity).clickMenuItem(R.id.action_share);
        // The summary share text is the headline, a name, and BASE_URL + "story/302".
        assertEquals("Central bank holds interest rates steady - Newsdeck " + StorylineRestClient.BASE_URL + "story/302",
                sharedIntent().getStringExtra(Intent.EXTRA_TEXT));

        // Tapping the header title opens article 0 of story 302.
        row(list, 0).findViewById(R.id.summary_title).performClick();
        assertEquals(StorylineRestClient.BASE_URL + "article/302/0",
                shadowOf(activity).getNextStartedActivity().getStringExtra("article_url"));
    }

    // Binds the holder to another position, as the list does when it recycles a row, runs the
    // pre-draw step and waits for the image view's state after any load
    private static ImageView rebind(RecyclerView list, RecyclerView.ViewHolder holder, int position, int id,
                                    int visibility) throws Exception {
        ImageView image = (ImageView) holder.itemView.findViewById(id);
        // Binding the same holder to another position mimics recycling, so a stale image from the
        // earlier position would still show.
        list.getAdapter().bindViewHolder(holder, position);
        image.getViewTreeObserver().dispatchOnPreDraw();
        // The load ends asynchronously, so visibility is waited for: GONE when there is no image
        // or it fails, VISIBLE when it loads.
        TestSupport.waitFor(() -> image.getVisibility() == visibility);
        return image;
    }

    @Test
    public void incompleteStoriesOpenAndRecycledRowsShowOnlyTheirOwnImage() throws Exception {
        // A SummaryActivity started without a "timeline" extra finishes at once.
        assertTrue(Robolectric.buildActivity(SummaryActivity.class, new Intent()).setup().get().isFinishing());

        // The article lacks its image key; one entry lacks its text, the others have a missing, a
        // served and no image
        JSONObject json = new JSONObject(openTopStory(0).getStringExtra("timeline"));
        // The header must still build when the article has no image_url key.
        json.getJSONArray("article_list").getJSONObject(0).remove("image_url");
        String images = StorylineRestClient.BASE_URL + "images/";
        // The four entries are: one empty object with no text, a missing image, an image the
        // server serves, and no image key.
        json.put("summary", new JSONArray().put(new JSONObject())
                .put(new JSONObject().put("text", "a").put("image", images + "none.png"))
                .put(new JSONObject().put("text", "b").put("image", images + "world.png"))
                .put(new JSONObject().put("text", "c")));
        // The intent is reused below, with its "timeline" extra replaced.
        Intent intent = new Intent().putExtra("timeline", json.toString());
        RecyclerView list = (RecyclerView) Robolectric.buildActivity(SummaryActivity.class, intent).setup().get()
                .findViewById(R.id.summary_recycler);
        // Six items: the header, the four entries and the footer.
        assertEquals(6, list.getAdapter().getItemCount());
        // An entry without text shows an empty string.
        assertEquals("", text(row(list, 1), R.id.summary_text));
        // The holder of entry "a" is rebound to positions 2, 3 and 4, which gives GONE, then
        // VISIBLE with a drawable, then GONE again, so the loaded image does not linger.
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row(list, 2));
        rebind(list, holder, 2, R.id.summary_image, View.GONE);
        ImageView image = rebind(list, holder, 3, R.id.summary_image, View.VISIBLE);
        TestSupport.waitFor(() -> image.getDrawable() != null);
        rebind(list, holder, 4, R.id.summary_image, View.GONE);

        // The second article's image fails and an added article has no time, so it is left out
        json = new JSONObject(openTopStory(1).getStringExtra("timeline"));
        JSONArray articles = json.getJSONArray("article_list");
        articles.getJSONObject(1).put("image_url", images + "none.png");
        // Appends a copy of article 0 and then article 0 itself, for four articles; only the copy
        // at index 2 loses its timestamp below.
        articles.put(new JSONObject(articles.getJSONObject(0).toString())).put(articles.getJSONObject(0));
        articles.getJSONObject(2).remove("unix_timestamp(timestamp)");
        intent.putExtra("timeline", json.toString());
        list = (RecyclerView) Robolectric.buildActivity(TimelineActivity.class, intent).setup().get()
                .findViewById(R.id.article_recycler);
        // Five items: the cover, articles 0, 1 and 3, and the footer; the untimed copy is dropped.
        assertEquals(5, list.getAdapter().getItemCount());
        // The holder of article 1, whose image fails (GONE), is rebound to the repeat of article
        // 0, whose image loads (VISIBLE).
        holder = list.getChildViewHolder(row(list, 2));
        rebind(list, holder, 2, R.id.article_image, View.GONE);
        rebind(list, holder, 3, R.id.article_image, View.VISIBLE);
    }

    @Test
    public void collectionPagesShowTheirStoriesAndOpenSummaries() throws Exception {
        final ArrayList<Timeline> timelines = new ArrayList<>();
        // The client must be set up before sync_get, which runs the handler before returning, so
        // the list is filled by the next assertion.
        StorylineRestClient.setAsyncHttpClient(new PersistentCookieStore(app));
        StorylineRestClient.sync_get("app/category/Business", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                for (int i = 0; i < response.length(); i++) {
                    timelines.add(Timeline.parseJsonToTimeline(response.optJSONObject(i)));
                }
            }
        });
        // The Business category holds two stories.
        assertEquals(2, timelines.size());

        // A bare FragmentActivity hosts the pager so that only the collection pages are under
        // test.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPager pager = new ViewPager(host);
        // Fragment pager adapters add their pages by the container's id, so the pager needs one.
        pager.setId(R.id.pager);
        host.setContentView(pager);
        pager.setAdapter(new CollectionPagerAdapter(host.getSupportFragmentManager(), host, timelines));
        // Pages are added after the adapter is set, so the test waits for the first child.
        TestSupport.waitFor(() -> pager.getChildCount() > 0);

        // The first fragment is the page for timelines.get(0): its title field shows the story
        // title and its text field the headline.
        View page = host.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals("Central bank rate decision", text(page, R.id.summary_title));
        assertEquals("Central bank holds interest rates steady", text(page, R.id.summary_text));
        page.performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(SummaryActivity.class.getName(), opened.getComponent().getClassName());
        // The page passes the timeline's own JSON string on to the summary screen.
        assertEquals(timelines.get(0).getJsonString(), opened.getStringExtra("timeline"));
    }
}
