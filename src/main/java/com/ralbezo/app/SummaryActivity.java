/*
 * Shows one story's summary. The story arrives as a JSON string in the "timeline" intent extra and
 * is parsed into the inherited timeline field. Its summary units are then listed in a RecyclerView
 * through SummaryAdapter, with a header row first and a share row last. Both the share menu item
 * and shareTimeline build their text from the story's first article.
 */
package com.ralbezo.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.loopj.android.http.PersistentCookieStore;

import java.util.ArrayList;

import org.json.JSONObject;

public class SummaryActivity extends ContentActivity {

    private static final String ARG_IMAGE = "image_url";
    private static final String ARG_ARTICLE_URL = "article_url";
    private static final String ARG_TIMELINE = "timeline";

    private RecyclerView mRecyclerView;
    String regid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_summary);

    //  Creating the custom action bar
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.actionbar_view);

        RegIdStore regIdStore = new RegIdStore(this.getApplicationContext());
        regid = regIdStore.getRegistrationId();

        Intent intent = getIntent();
        String image_url = intent.getStringExtra(ARG_IMAGE);

        PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
        // As on the search screen, the static client is replaced with one bound to this activity's
        // persistent cookies.
        StorylineRestClient.setAsyncHttpClient(myCookieStore);

        // A missing or malformed extra, or a story without articles, closes the screen, as there
        // is nothing to show.
        try {
            timeline = Timeline.parseJsonToTimeline(new JSONObject(intent.getStringExtra("timeline")));
            updateList();
        }
        catch (Exception ex) {
            finish();
            return;
        }

        // This is reached only when parsing and list setup succeeded, since the catch returns
        // first.
        trackOpen(timeline, true);
    }

    public void updateList() {
        mRecyclerView = (RecyclerView) findViewById(R.id.summary_recycler);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // This is the timeline's own list, so the inserts below change it in place.
        ArrayList<SummaryUnit> summaryUnits = timeline.getSummaryUnits();

        Article summaryArticle = timeline.getArticles().get(0);

        // Adding Header
        summaryUnits.add(0, new SummaryUnit(summaryArticle.getImage_url(), summaryArticle.getTitle()));

        // Adding Source Button
        summaryUnits.add(summaryUnits.get(0));

        SummaryAdapter summaryAdapter = new SummaryAdapter(summaryUnits, summaryArticle);

        mRecyclerView.setAdapter(summaryAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_timeline, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_share:
                shareTimeline(false, false);
                break;

            default:
                break;
        }

        return true;
    }

    @Override
    public boolean shareTimeline(boolean useNativeFacebook, boolean useNativeTwitter) {
        // The shared title comes from the first article, with a fixed suffix appended.
        Article summaryArticle = timeline.getArticles().get(0);
        String article_title = summaryArticle.getTitle();
        return CommonHelper.shareUrl(getApplicationContext(), getShareUrl(), article_title + " - Newsdeck", useNativeFacebook, useNativeTwitter);
    }
}
