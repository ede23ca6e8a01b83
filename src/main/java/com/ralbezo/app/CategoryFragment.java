/*
 * Shows one news category's timelines in a pull-to-refresh list. onCreate starts the HTTP request,
 * which may finish before or after the views exist; requestDone and dataLoaded, changed under
 * lock, let whichever side comes second put the data on screen. A successful response is parsed
 * into categoryTimelines, shown, and cached in DatabaseBackend by category, and one failure path
 * reads that cache back. Pull-to-refresh does not fetch here but calls the hosting activity's
 * onDataPull.
 */
package com.ralbezo.app;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.devspark.robototextview.widget.RobotoTextView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryFragment extends Fragment {

    private static final String ARG_CATEGORY = "category";
    private String category;
    private ArrayList<Timeline> categoryTimelines = new ArrayList<Timeline>();
    private CustomSwipeRefreshLayout mSwipeRefreshLayout;
    private TimelineAdapter mTimelineAdapter;
    private RecyclerView mRecyclerView;
    private RobotoTextView mEmptyFeedView;
    OnDataPullRequestListener mCallback;
    /**
     * Set once a response or failure arrives; it keeps the spinner from being turned on
     * afterwards.
     */
    private boolean requestDone = false;
    /**
     * Set once the list or the empty-feed view reflects the parsed data; a My Feed response
     * arriving before the views exist leaves it false for onActivityCreated to finish.
     */
    private boolean dataLoaded = false;
    private Object lock = new Object();
    Activity mActivity = null;
    /**
     * Static, so it is shared by all category pages: after one page shows the offline toast, no
     * page shows it again until a pull-to-refresh resets it.
     */
    private static Boolean showingToast = false;

    public static CategoryFragment newInstance(String category) {
        CategoryFragment f = new CategoryFragment();

        Bundle b = new Bundle();
        b.putString(ARG_CATEGORY, category);
        f.setArguments(b);

        return f;
    }

    public interface OnDataPullRequestListener {

        void onDataPull();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnDataPullRequestListener; any other activity makes
        // this cast throw ClassCastException.
        mCallback = (OnDataPullRequestListener) activity;
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        category = getArguments().getString(ARG_CATEGORY);

        // The adapter is built on this same list object, which parseJson later clears and refills
        // in place.
        categoryTimelines = new ArrayList<>();

        mTimelineAdapter = new TimelineAdapter(categoryTimelines);
        try {
            JSONObject props = new JSONObject();
            props.put("category", category);
            CommonHelper.getMixpanel(getActivity().getApplicationContext()).track("News Page View", props);
            CommonHelper.getAppMixpanel(getActivity().getApplicationContext()).track("News Page View", props);
        } catch(JSONException e) {
            Log.i("Exception", "Error received while tracking news page view");
        }

        // Retained across configuration changes, so the list, flags and pending request survive,
        // and the fetch below runs once per fragment instance rather than once per view.
        setRetainInstance(true);
        fetchCategoryData();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The swipe layout exists only after onCreateView; this stops a refresh indicator still
        // running when the page pauses.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.destroyDrawingCache();
            mSwipeRefreshLayout.clearAnimation();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedBundleState) {
        super.onActivityCreated(savedBundleState);

        synchronized (lock) {
            boolean isFeed = false;
            if ("My Feed".equals(category)) {
                isFeed = true;
            }

            // Catches a response that arrived before the views did: for My Feed, updateData did
            // nothing then because mRecyclerView was null.
            if (requestDone && (!dataLoaded) && categoryTimelines.size() != 0) {
                updateData(isFeed);
            }

            // An empty My Feed shows the empty-feed message instead of the list.
            if (requestDone && isFeed && categoryTimelines.size() == 0) {
                mRecyclerView.setVisibility(View.GONE);
                mEmptyFeedView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_category,
                container, false);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.timeline_recycler);
        mRecyclerView.addItemDecoration(
                new HorizontalDividerItemDecoration.Builder(getActivity())
                        .colorResId(R.color.divider_light)
                        .size(2)
                        .build());

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mEmptyFeedView = (RobotoTextView) v.findViewById(R.id.empty_feed);

        mRecyclerView.setAdapter(mTimelineAdapter);

        mSwipeRefreshLayout = (CustomSwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        mCallback.onDataPull();
                        showingToast = false;
                    }
                }
        );

        mSwipeRefreshLayout.setOnChildScrollUpListener(
                new CustomSwipeRefreshLayout.OnChildScrollUpListener() {
                    @Override
                    public boolean canChildScrollUp() {
                        // When the empty-feed view replaces the list, the pull gesture may always
                        // start, so the user can still refresh.
                        if(mRecyclerView.getVisibility() == View.GONE) {
                            return false;
                        }
                        // A direction of -1 asks whether the list can scroll towards its top; only
                        // when it cannot does a pull start a refresh.
                        return mRecyclerView.canScrollVertically(-1);
                    }
                }
        );

        // Posted so it runs after onCreateView returns; if the request has already finished, the
        // spinner stays off.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!requestDone) {
                        mSwipeRefreshLayout.setRefreshing(true);
                    }
                }
            }
        });

        return v;
    }

    private void parseJson(JSONArray storyInfos) {
        // Each parse replaces the list; if reading an entry throws JSONException, the loop stops
        // and the entries parsed before it remain.
        categoryTimelines.clear();
        try {
            for (int i = 0; i < storyInfos.length(); i++) {
                JSONObject storyInfo = storyInfos.getJSONObject(i);
                Timeline timeline = Timeline.parseJsonToTimeline(storyInfo);
                categoryTimelines.add(timeline);
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean isNetworkAvailable() {
        boolean isNetworkAvailable = false;

        // Without an attached activity there is no system service to ask, so it reports no
        // network.
        if (mActivity != null) {
            ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(
                    Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            isNetworkAvailable = activeNetwork != null &&
                    activeNetwork.isConnected();
        }

        return isNetworkAvailable;
    }

    private void updateData(boolean isFeed) {
        if (isFeed) {
            if (mRecyclerView != null) {
                // My Feed needs the view because an empty result swaps the list for the empty-feed
                // message; without a view, dataLoaded stays false.
                if(categoryTimelines.size() == 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyFeedView.setVisibility(View.VISIBLE);
                    dataLoaded = true;
                } else {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mEmptyFeedView.setVisibility(View.GONE);
                    mTimelineAdapter.updateList(categoryTimelines);
                    dataLoaded = true;
                }
            }
        } else {
            // Other categories only update the adapter, which works before the views exist.
            mTimelineAdapter.updateList(categoryTimelines);
            dataLoaded = true;
        }
    }

    public void fetchCategoryData() {
        RequestParams params = null;
        // Paths all start with "app/": "My Feed" gives "app/myfeed" with the registration id as a
        // parameter, "Entertain" gives "app/category/Entertainment", "Top Stories" gives
        // "app/home", and "Sports" gives "app/category/Sports".
        String uriPath = "category/" + category;
        boolean isFeed = false;
        if ("My Feed".equals(category)) {
            if (mActivity == null) {
                // My Feed needs the activity to read the registration id; without it no request is
                // sent and requestDone stays false.
                return;
            }
            RegIdStore regIdStore = new RegIdStore(mActivity);
            String regid = regIdStore.getRegistrationId();
            params = new RequestParams();
            params.put("regid", regid);
            uriPath = "myfeed";
            isFeed = true;
        } else if("Entertain".equals(category)) {
            uriPath = "category/Entertainment";
        } else if("Top Stories".equals(category)) {
            uriPath = "home";
        }

        // Final copy so the anonymous handler can capture it.
        final boolean isFeed2 = isFeed;
        StorylineRestClient.get("app/" + uriPath, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                synchronized (lock) {
                    try {
                        // Order matters: the list is refilled before updateData shows it, and
                        // requestWasDone then stops the spinner.
                        parseJson(response);
                        updateData(isFeed2);
                        requestWasDone();

                        if (mActivity != null) {
                            DatabaseBackend db = DatabaseBackend.getInstance(mActivity);
                            // The raw response text is stored under the category name for the
                            // fallback in the JSONObject failure handler.
                            db.writeCategoryData(category, response.toString());
                        }
                    } catch (Exception e) {

                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                synchronized (lock) {
                    requestWasDone();
                    // Only My Feed reacts visibly here, switching to the empty-feed message; other
                    // categories keep whatever the list already shows.
                    if (isFeed2 && mRecyclerView != null) {
                        mRecyclerView.setVisibility(View.GONE);
                        mEmptyFeedView.setVisibility(View.VISIBLE);
                        dataLoaded = true;
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwableException, JSONObject response) {
                synchronized (lock) {
                    requestWasDone();

                    try {
                        if (mActivity != null) {
                            DatabaseBackend db = DatabaseBackend.getInstance(mActivity);
                            // Falls back to the last successful response for this category; with
                            // no view yet, the list is refilled but dataLoaded stays false.
                            String json = db.getCategoryData(category);

                            if (json != null) {
                                JSONArray obj = new JSONArray(json);
                                parseJson(obj);

                                if (mRecyclerView != null) {
                                    mTimelineAdapter.updateList(categoryTimelines);
                                    dataLoaded = true;
                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                }

                // Checked outside the lock; the toast shows only when the device reports no
                // connection and no page has shown it since the last refresh.
                if (isNetworkAvailable() == false) {
                    if (showingToast == false && mActivity != null) {
                        showingToast = true;
                        Toast.makeText(mActivity, "Network not Working", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Called from every response path; if the view does not exist yet, onCreateView's posted check
     * keeps the spinner off instead.
     */
    public void requestWasDone() {
        requestDone = true;
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing() == true) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }
}
