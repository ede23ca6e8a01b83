/*
 * Runs a search screen. A search intent's query is sent to the server's app/search endpoint, and
 * parseJson turns the JSON array that comes back into Timeline objects. These are shown in a
 * RecyclerView through a TimelineAdapter, or an empty-results view is shown instead. Both the
 * launching intent in onCreate and any later one in onNewIntent go through handleIntent. The
 * activity and the network callback share the searchTimelines field, which parseJson replaces on
 * each response before it is handed to the adapter.
 */
package com.ralbezo.app;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.devspark.robototextview.widget.RobotoTextView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchableActivity extends AppCompatActivity  {

    private ArrayList<Timeline> searchTimelines;
    private TimelineAdapter mTimelineAdapter;
    private RecyclerView mRecyclerView;
    private RobotoTextView mEmptySearchView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The static REST client is rebuilt with this context's persistent cookie store first,
        // because handleIntent at the end of onCreate may issue a request.
        PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
        StorylineRestClient.setAsyncHttpClient(myCookieStore);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchable);

        searchTimelines = new ArrayList<>();
        mRecyclerView = (RecyclerView) findViewById(R.id.search_recycler);

        mRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).colorResId(R.color.divider_light).size(2).build());
        mEmptySearchView = (RobotoTextView) findViewById(R.id.empty_search);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mTimelineAdapter = new TimelineAdapter(searchTimelines, true);
        mRecyclerView.setAdapter(mTimelineAdapter);

        // The launching intent may itself be a search, so it is handled here as well as in
        // onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent keeps getIntent in step with the latest search.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_searchable, menu);

//      SEARCH CUSTOMISATION
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.findViewById(R.id.search_plate).setBackgroundResource(R.drawable.abc_textfield_search_material);
        // Linking the view to this activity's searchable info makes a submitted query come back as
        // an ACTION_SEARCH intent, which reaches handleIntent.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));



        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch(id) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        // Returning true marks every item as handled, including ones that fall to the default
        // branch.
        return true;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null check must come
        // before isConnected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void handleIntent(Intent intent) {
        // Intents with any other action are ignored, and the current list stays as it is.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);

            // The title uses the query as typed, while the request sends it trimmed, so "  rain "
            // is sent as "rain". The query extra is expected to be present, as trim is called on
            // it.
            getSupportActionBar().setTitle("Results for \"" + query + "\"");

       //   Get the Server Response
            StorylineRestClient.get("app/search", new RequestParams("query", query.trim()), new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    try {
                        parseJson(response);

                        // A non-empty result goes to the adapter and the list scrolls back to the
                        // top, so a new search starts at its first item. An empty one hides the
                        // list and shows the empty-search view.
                        if(searchTimelines.size() > 0) {
                            mTimelineAdapter.updateList(searchTimelines);
                            mRecyclerView.scrollToPosition(0);
                            mRecyclerView.setVisibility(View.VISIBLE);
                            mEmptySearchView.setVisibility(View.GONE);
                        }

                        else {
                            mRecyclerView.setVisibility(View.GONE);
                            mEmptySearchView.setVisibility(View.VISIBLE);
                        }
                    }
                    catch (Exception ex) {
                        throw(ex);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwableException, JSONObject errorResponse) {
                    // Only a lost connection is reported; a failure with a working network shows
                    // nothing and leaves the previous results on screen.
                    if (!isNetworkAvailable()) {
                        Toast.makeText(getApplicationContext(), "Network not Working", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    private void parseJson(JSONArray storyInfos) {
        // A fresh list is built on each call, so results of an earlier search are not mixed in.
        searchTimelines = new ArrayList<>();
        JSONObject storyInfo;
        Timeline timeline;

        try {
            for(int i = 0; i < storyInfos.length(); ++i) {
                storyInfo = storyInfos.getJSONObject(i);
                timeline = Timeline.parseJsonToTimeline(storyInfo);
                searchTimelines.add(timeline);
            }
        }
        catch (JSONException e) {
            // A JSONException ends the loop but keeps what was parsed so far. With five entries
            // where the third is not an object, the first two are shown.
            e.printStackTrace();
        }
    }
}
