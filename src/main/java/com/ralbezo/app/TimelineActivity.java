/*
 * Shows one story's articles, passed in as JSON through the launching intent, and lets the user
 * follow or unfollow that story. onCreate parses the "timeline" extra into the inherited timeline
 * field and fills the list through updateList. It then reads the saved "myfeed" detail from
 * UserDetailStore to choose the button's icon and click handler. followTimeline and
 * unfollowTimeline each post to the server, send a tracking event, switch the button to the
 * opposite action and rewrite the saved list, so each tap calls the method that undoes the last
 * one. The action bar's Up item goes back, and the share item builds a share title from the story
 * title.
 */
package com.ralbezo.app;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.software.shell.fab.ActionButton;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TimelineActivity extends ContentActivity {

    /**
     * The image and timeline keys match the extras that TimelineAdapter.ViewHolder puts on the
     * intent that opens this screen.
     */
    private static final String ARG_IMAGE = "image_url";
    private static final String ARG_ARTICLE_URL = "article_url";
    private static final String ARG_TIMELINE = "timeline";
    private ProgressBar progressbar = null;
    /**
     * Ids of followed stories, each wrapped in double quotes, as split from and joined back into
     * the saved "myfeed" detail.
     */
    private ArrayList<String> myFeed = new ArrayList<>();
    private StickyListHeadersListView feedListView = null;
    /**
     * True while the current story is in myFeed; onCreate sets it and the follow and unfollow
     * methods flip it.
     */
    private boolean followingTimeline = false;
    private ActionButton followButton = null;
    private RecyclerView mRecyclerView;
    /**
     * Device registration id, sent as "regid" with each follow and unfollow request.
     */
    String regid;
    private UserDetailStore userDetailStore;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.actionbar_view);

        RegIdStore regIdStore = new RegIdStore(getApplicationContext());
        regid = regIdStore.getRegistrationId();


        Intent intent = getIntent();
        String image_url = intent.getStringExtra(ARG_IMAGE);
        String timelineString;
        final RelativeLayout root = (RelativeLayout) findViewById(R.id.timeline_layout);


        // Posted to the root view so it runs after the first layout, when the window's visible
        // frame and the content view's top are known; it only reads sizes and logs them.
        root.post(new Runnable() {
            @Override
            public void run() {
                Rect rectangle = new Rect();
                Window window = getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                // The top of the visible display frame is the height the status bar takes.
                int statusBarHeight = rectangle.top;
                int contentViewTop = window.findViewById(android.R.id.content).getTop();
                int titleBarHeight = contentViewTop - statusBarHeight;
                Log.i("MY", "titleHeight = " + titleBarHeight + " statusHeight = " + statusBarHeight + " contentViewTop = " + contentViewTop);
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int screenHeight = metrics.heightPixels;
                int screenWidth = metrics.widthPixels;
                // A third of the height below the content view's top, for example (1920 - 300) / 3
                // = 540 pixels.
                int imageHeight = (screenHeight - contentViewTop) / 3;
            }
        });

        // Cookies kept across app runs; the REST client gets this store before any follow or
        // unfollow post can run.
        PersistentCookieStore myCookieStore = new PersistentCookieStore(this);

        StorylineRestClient.setAsyncHttpClient(myCookieStore);

        // If the extra is absent or not valid JSON, or the story has no articles, the exception is
        // caught here and the screen closes.
        try {
            timelineString = intent.getStringExtra(ARG_TIMELINE);
            timeline = Timeline.parseJsonToTimeline(new JSONObject(timelineString));
            updateList();
        } catch (Exception e) {
            finish();
            return;
        }
        followButton = (ActionButton) findViewById(R.id.action_button);

        userDetailStore = new UserDetailStore(this);
        String myFeedStr = userDetailStore.getUserDetails().get(UserDetailStore.MYFEED);

        // With no saved list, myFeed stays empty and the story counts as not followed.
        if (myFeedStr != null) {
            // Splitting on commas turns a saved value "\"12\",\"42\"" into two quoted ids; an
            // empty string gives no entries.
            myFeed = new ArrayList<String>(Arrays.asList(TextUtils.split(myFeedStr, ",")));
            for (String s : myFeed) {
                // Ids are compared with their quotes, so story 42 matches only the entry "\"42\"".
                if (s.equals("\"" + timeline.getId() + "\"")) followingTimeline = true;
            }
        }

        // The button starts on the action that reverses the current state.
        if (followingTimeline == true) {
            Log.i("Feed String", myFeedStr);
            followButton.setImageResource(R.drawable.ic_unfollow);
            followButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    unfollowTimeline(v);
                }
            });
        } else {
            Log.i("Feed String", myFeed.toString());
            followButton.setImageResource(R.drawable.ic_follow);
            followButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    followTimeline(v);
                }
            });
        }
        // Records the open through the inherited trackOpen, reached only after the story has
        // parsed.
        trackOpen(timeline, false);
    }

    public void updateList() {
        // Find the recycler view
        mRecyclerView = (RecyclerView) findViewById(R.id.article_recycler);

        // Set the layout manager (how the items are arranged)
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The first article is repeated at the start and at the end of the list
        ArrayList<Article> articles = timeline.getArticles();
        // Inserting at index 0 shifts the list, so get(0) on the next line still returns the same
        // first article: [A, B] becomes [A, A, B] and then [A, A, B, A].
        articles.add(0, articles.get(0));
        articles.add(articles.get(0));
        ArticleAdapter articleAdapter = new ArticleAdapter(articles, timeline.getTitle());
        mRecyclerView.setAdapter(articleAdapter);
        // The decoration asks the adapter itself for each row's sticky header.
        mRecyclerView.addItemDecoration(new StickyRecyclerHeadersDecoration(articleAdapter));
    }

    /**
     * The screen and saved list change at once, not on the server's reply, whose handler is empty.
     */
    public void followTimeline(View v){
        RequestParams mRequestParams = new RequestParams();
        mRequestParams.put("storyid", timeline.getId());
        mRequestParams.put("regid", regid);
        StorylineRestClient.post("user/follow_story", mRequestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            }
        });
        // Only following shows a toast.
        Toast.makeText(getApplicationContext(), "Following this topic", Toast.LENGTH_SHORT).show();
        followingTimeline = true;
        try {
            JSONObject props = new JSONObject();
            props.put("storyid", timeline.getId());
            // The same event goes to two tracking instances; if building props throws, neither
            // event is sent but the rest of the method still runs.
            CommonHelper.getMixpanel(getApplicationContext()).track("Timeline Followed", props);
            CommonHelper.getAppMixpanel(getApplicationContext()).track("Timeline Followed", props);
        } catch (JSONException e) {
            Log.i("Exception", "Error received while following timeline");
        }
        followButton.setImageResource(R.drawable.ic_unfollow);
        // Rebinding the listener makes the next tap unfollow.
        followButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                unfollowTimeline(v);
            }
        });
        myFeed.add("\"" + timeline.getId() + "\"");
        // Saved under "myfeed", the key UserDetailStore.MYFEED names, and committed to preferences
        // straight away.
        userDetailStore.addUserDetail("myfeed", TextUtils.join(",", myFeed));
    }

    /**
     * Mirrors followTimeline without a toast; state and the saved list change before any server
     * reply.
     */
    public void unfollowTimeline(View v){
        RequestParams mRequestParams = new RequestParams();
        mRequestParams.put("storyid", timeline.getId());
        mRequestParams.put("regid", regid);
        StorylineRestClient.post("user/unfollow_story", mRequestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            }
        });

        followingTimeline = false;
        try {
            JSONObject props = new JSONObject();
            props.put("storyid", timeline.getId());
            CommonHelper.getMixpanel(getApplicationContext()).track("Timeline Unfollowed", props);
            CommonHelper.getAppMixpanel(getApplicationContext()).track("Timeline Unfollowed", props);
        } catch (JSONException e) {
            Log.i("Exception", "Error received while unfollowing timeline");
        }
        followButton.setImageResource(R.drawable.ic_follow);
        followButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                followTimeline(v);
            }
        });
        // Removes the first entry equal to the quoted id; if there is none, the list is unchanged.
        myFeed.remove("\"" + timeline.getId() + "\"");
        userDetailStore.addUserDetail("myfeed", TextUtils.join(",", myFeed));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_timeline, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_share:
                shareTimeline(false, false);
                break;
        }
        // Returns true for every item, so items not listed here also count as handled.
        return true;
    }

    /**
     * Overrides the ContentActivity method; the URL comes from the inherited getShareUrl, and the
     * result is whatever CommonHelper.shareUrl returns.
     */
    @Override
    public boolean shareTimeline(boolean shareFacebookUrl, boolean shareTwitterUrl){
        // Share title, for example "Timeline on Elections - Ralbezo". The two flags pass through
        // unchanged.
        return CommonHelper.shareUrl(getApplicationContext(), getShareUrl(), "Timeline on " + timeline.getTitle() + " - Ralbezo", shareFacebookUrl, shareTwitterUrl);
    }
}
