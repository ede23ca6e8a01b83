/*
 * Feeds a RecyclerView with one timeline. Position 0 becomes a cover showing the timeline title
 * and the image link of the first list entry, the last position becomes a share footer, and each
 * position between shows one article. The sticky-headers library asks getHeaderId for a key per
 * position, groups neighbouring rows with the same key under one year header, and has
 * onBindHeaderViewHolder fill it in. Item and cover holders size their images from the screen
 * height and defer the Picasso load to a one-shot pre-draw listener, when the image view has a
 * width.
 */
package com.ralbezo.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyRecyclerHeadersAdapter<ArticleAdapter.VHSticky>{

    /**
     * Holds one entry per adapter position, including the cover and footer slots, so the articles
     * sit at 1 to size minus 2.
     */
    private ArrayList<Article> mDataSet;
    private String timelineTitle;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = -1;
    /**
     * Intent extra key under which onClick passes the article link to ArticleActivity.
     */
    private static final String ARG_ARTICLE_URL = "article_url";

    public ArticleAdapter(ArrayList<Article> myDataSet, String timelineTitle) {
        mDataSet = myDataSet;
        this.timelineTitle = timelineTitle;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View v;
        if(viewType == TYPE_FOOTER) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.timeline_share, parent, false);
            holder = new VHFooter(v);
        } else if(viewType == TYPE_HEADER) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cover_timeline, parent, false);
            holder = new VHHeader(v);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_article, parent, false);
            holder = new VHItem(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footers get no binding, and the cover uses only the image link of entry 0, not its other
        // fields.
        if(holder instanceof VHItem) {
            ((VHItem)holder).bindView(mDataSet.get(position), position);
        } else if(holder instanceof VHHeader) {
            ((VHHeader)holder).bindView(mDataSet.get(position).getImage_url(), timelineTitle);
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Header is tested first, so a one-entry list renders only the cover, never the footer.
        return isPositionHeader(position) ? TYPE_HEADER : isPositionFooter(position) ? TYPE_FOOTER : TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    private boolean isPositionFooter(int position) {
        return position == getItemCount() - 1;
    }

    @Override
    public long getHeaderId(int position) {
        // Cover and footer share the key 1900, and onBindHeaderViewHolder leaves the year text
        // unset for them.
        long year = 1900;
        if(position > 0 && position < mDataSet.size() - 1) {
            // Date.getYear counts from 1900, so an article from 2015 yields 115 and the key
            // becomes 2015; consecutive articles of the same year share one header.
            year = mDataSet.get(position).getPublishDate().getYear() + 1900;
        }
        return year;
    }

    @Override
    public VHSticky onCreateHeaderViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.year_header, parent, false);
        return new VHSticky(v);
    }

    @Override
    public void onBindHeaderViewHolder(VHSticky holder, int position) {
        // Same range as getHeaderId, so only article rows get a year label; the key 2015 becomes
        // the text "2015".
        if(position > 0 && position < mDataSet.size() - 1) {
            String yearString = "" + getHeaderId(position);
            holder.bindView(yearString);
        }
    }

    /**
     * Article row holder; the whole row view is the click target and opens the bound article.
     */
    public static class VHItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Null until bindView runs, which onClick checks before opening anything.
         */
        Article article;
        TextView headlineView;
        TextView dateView;
        TextView publisherView;
        ImageView imageView;

        public VHItem(View v) {
            super(v);
            v.setOnClickListener(this);
            headlineView = (TextView)v.findViewById(R.id.article_headline);
            dateView = (TextView)v.findViewById(R.id.article_date);
            publisherView = (TextView)v.findViewById(R.id.article_publisher_name);
            imageView = (ImageView)v.findViewById(R.id.article_image);
        }

        public void bindView(final Article article, final int position) {
            this.article = article;

            Point size = new Point();
            int screenWidth;
            int screenHeight;
            // Screen size in pixels drives the layout: the publisher label gets half the width and
            // the image two fifths of the height.
            WindowManager w = (WindowManager)imageView.getContext().getSystemService(Context.WINDOW_SERVICE);
            w.getDefaultDisplay().getSize(size);
            screenHeight = size.y;
            screenWidth = size.x;
            headlineView.setText(article.getTitle());
            headlineView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            SimpleDateFormat df = new SimpleDateFormat("MMM dd");
            dateView.setText(df.format(article.getPublishDate()));
            dateView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
            publisherView.setText(article.getPublisher());
            // On a 1080-pixel-wide screen the publisher label is 540 pixels wide, pinned to the
            // row's right edge.
            RelativeLayout.LayoutParams publisherParams = new RelativeLayout.LayoutParams(
                    screenWidth / 2,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            publisherParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            publisherView.setLayoutParams(publisherParams);
            ViewTreeObserver vto = imageView.getViewTreeObserver();
            // A 1920-pixel-high screen gives 768-pixel-high images; multiplying before dividing
            // keeps integer math from losing the fraction.
            final int imageHeight = screenHeight * 2 / 5;
            // Deferred to just before drawing so the image view has been laid out and getWidth
            // gives the width Picasso should resize to.
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed first so the listener runs once per bind; returning true lets the
                    // frame draw.
                    imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                    // The row at position 1, the first article, and rows without an image link
                    // collapse the image to zero height instead of loading anything.
                    if (article.getImage_url().isEmpty() || position == 1) {
                        imageView.getLayoutParams().height = 0;
                        imageView.requestLayout();
                    } else {
                        // Shown again in case a failed load hid this recycled view
                        imageView.setVisibility(View.VISIBLE);
                        imageView.getLayoutParams().height = imageHeight;
                        imageView.requestLayout();
                        Picasso.with(imageView.getContext())
                                .load(article.getImage_url())
                                .resize(imageView.getWidth(), imageHeight)
                                .centerCrop()
                                .into(imageView, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                    }

                                    @Override
                                    public void onError() {
                                        // A failed download takes the image out of the layout
                                        // entirely.
                                        imageView.setVisibility(View.GONE);
                                    }
                                });
                    }
                    return true;
                }
            });
        }

        @Override
        public void onClick(View view) {
            if(article != null) {
                // The same event goes to both analytics instances returned by CommonHelper.
                CommonHelper.getMixpanel(view.getContext()).track("Full Article Opened", null);
                CommonHelper.getAppMixpanel(view.getContext()).track("Full Article Opened", null);
                Intent intent = new Intent(view.getContext(), ArticleActivity.class);
                intent.putExtra(ARG_ARTICLE_URL, article.getUrl());
                view.getContext().startActivity(intent);
            }
        }
    }

    /**
     * Footer holder for the share layout; it has no fields and nothing is bound to it.
     */
    public static class VHFooter extends RecyclerView.ViewHolder {

        public VHFooter(View v) {
            super(v);
        }
    }

    /**
     * Holder for the floating year label created by the sticky-headers library.
     */
    public static class VHSticky extends RecyclerView.ViewHolder {

        TextView yearView;

        public VHSticky(View v) {
            super(v);
            yearView = (TextView)v.findViewById(R.id.year_text);
        }

        public void bindView(String year) {
            yearView.setText(year);
            yearView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Cover holder for position 0, showing the timeline title and a cover image.
     */
    public static class VHHeader extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView titleView;

        public VHHeader(View v) {
            super(v);
            imageView = (ImageView)v.findViewById(R.id.cover_image);
            titleView = (TextView)v.findViewById(R.id.timeline_title);
        }

        public void bindView(final String imageUrl, String timelineTitle) {
            // A timeline named Elections shows "Timeline: Elections".
            titleView.setText("Timeline: " + timelineTitle);
            ViewTreeObserver vto = imageView.getViewTreeObserver();
            final int imageHeight;
            Point size = new Point();
            WindowManager w = (WindowManager)imageView.getContext().getSystemService(Context.WINDOW_SERVICE);
            w.getDefaultDisplay().getSize(size);
            // 2/5 of the screen height, as for the article images.
            imageHeight = size.y * 2 / 5;
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                    // With an empty link the image keeps the height from its layout and no load
                    // starts. Unlike article rows, no error callback is given, so a failed load
                    // leaves the view as it is.
                    if (!imageUrl.isEmpty()) {
                        imageView.getLayoutParams().height = imageHeight;
                        imageView.requestLayout();
                        Picasso.with(imageView.getContext())
                                .load(imageUrl)
                                .resize(imageView.getWidth(), imageHeight)
                                .centerCrop()
                                .into(imageView);
                    }
                    return true;
                }
            });
        }
    }
}
