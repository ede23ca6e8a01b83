package com.ralbezo.app;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Card list of timelines. isSearchable picks both the row layout and what the title line shows.
 */
public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.ViewHolder> {
    private ArrayList<Timeline> mDataSet;
    private static final String ARG_IMAGE_URL = "image_url";
    private static final String ARG_TIMELINE = "timeline";
    private static final String ARG_TITLE = "title";

    private boolean isSearchable = false;

    // Provide a suitable constructor (depends on the kind of dataset)
    public TimelineAdapter(ArrayList<Timeline> myDataSet) {
        mDataSet = myDataSet;
    }

    public TimelineAdapter(ArrayList<Timeline> myDataSet, boolean isSearchable) {
        mDataSet = myDataSet;
        this.isSearchable = isSearchable;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public TimelineAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_timeline, parent, false);
        // Search rows use recycler_search instead. ViewHolder looks up the same ids in either
        // layout, so both layouts must define them.
        if (isSearchable){
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_search, parent, false);
        }
        return new ViewHolder(v, isSearchable);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
// - get element from your dataset at this position
// - replace the contents of the view with that element
        holder.bindView(mDataSet.get(position));
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Swaps in the caller's list object and rebinds every row.
     */
    public void updateList(ArrayList<Timeline> myDataSet){
        this.mDataSet = myDataSet;
        notifyDataSetChanged();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        Timeline timeline;
        LinearLayout timelineText;
        TextView titleView;
        TextView dateView;
        TextView headlineView;
        ImageView imageView;
        boolean isSearchable;
        public ViewHolder(View v, boolean isSearchable) {
            super(v);
            v.setOnClickListener(this);
            this.isSearchable = isSearchable;
            timelineText = (LinearLayout) v.findViewById(R.id.timeline_text);
            titleView = (TextView) v.findViewById(R.id.timeline_title);
            dateView = (TextView) v.findViewById(R.id.timeline_date);
            headlineView = (TextView) v.findViewById(R.id.timeline_headline);
            imageView = (ImageView) v.findViewById(R.id.timeline_image);

        }

        public void bindView(final Timeline timeline){
            this.timeline = timeline;
            if (isSearchable){
                titleView.setText(timeline.getTitle());
            }
            else {
                // Outside search, the title line shows the first article's publisher in upper
                // case. This and the headline below need at least one article.
                titleView.setText(timeline.getArticles().get(0).getPublisher().toUpperCase());
            }
            dateView.setText(CommonHelper.getTimeDisplay(timeline.getEndDate()));
            headlineView.setText(timeline.getArticles().get(0).getTitle());
            ViewTreeObserver vto = imageView.getViewTreeObserver();
            // Sizes are only known at pre-draw. The listener removes itself, so it runs once per
            // bind. The image is cropped to the text block's height and the image view's width. An
            // empty URL makes no request.
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                    final int finalHeight = timelineText.getMeasuredHeight();
                    final int finalWidth = imageView.getMeasuredWidth();
                    if (!timeline.getImage_url().isEmpty()) {
                        Picasso.with(imageView.getContext()).load(timeline.getImage_url())
                                .resize(finalWidth, finalHeight).centerCrop().into(imageView);
                    }

                    return true;
                }
            });
        }

        @Override
        public void onClick(View view) {
            // timeline is null until the first bind. Timelines of type "summary" open
            // SummaryActivity. The extra keys are the same strings TimelineActivity reads.
            if (timeline != null) {
                Intent intent = new Intent(view.getContext(), TimelineActivity.class);
                if (timeline.getType().equals("summary")) {
                    intent = new Intent(view.getContext(), SummaryActivity.class);
                }
                intent.putExtra(ARG_IMAGE_URL, timeline.getImage_url());
                intent.putExtra(ARG_TIMELINE, timeline.getJsonString());
                view.getContext().startActivity(intent, null);
            }
        }
    }
}
