/*
 * Adapts a list of summary units to RecyclerView rows of three kinds, chosen by position. Position
 * 0 is a header built from one article, the last position is a share footer, and every position
 * between is a bulleted row of text and an optional image. The list's first and last entries only
 * fill their positions: the header binds from the article and the footer binds nothing. Image rows
 * wait for a pre-draw pass so the view has its laid-out width, then load through Picasso at two
 * fifths of the screen height.
 */
package com.ralbezo.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.BulletSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SummaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private ArrayList<SummaryUnit> mDataSet;
    private Article article;

    private static final String ARG_ARTICLE_URL = "article_url";
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = -1;

    public SummaryAdapter(ArrayList<SummaryUnit> myDataSet, Article article) {
        mDataSet = myDataSet;
        this.article = article;
    }

    /**
     * Row for one summary unit: bulleted HTML text plus an optional image.
     */
    public static class VHItem extends RecyclerView.ViewHolder {

        TextView textView;
        ImageView imageView;

        public VHItem(View v) {
            super(v);

            textView = (TextView) v.findViewById(R.id.summary_text);
            imageView = (ImageView) v.findViewById(R.id.summary_image);
        }

        public void bindView(final SummaryUnit summaryUnit) {

            SpannableString sumtext = new SpannableString(Html.fromHtml(summaryUnit.getText()));
            // One BulletSpan covers the whole text, so the unit shows as a single bullet with a 10
            // px gap before the text.
            sumtext.setSpan(new BulletSpan(10), 0, sumtext.length(), 0);

            textView.setIncludeFontPadding(false);
            textView.setText(sumtext);

            ViewTreeObserver vto = imageView.getViewTreeObserver();

            Point size = new Point();
            WindowManager w = ((WindowManager)imageView.getContext().getSystemService(Context.WINDOW_SERVICE));
            w.getDefaultDisplay().getSize(size);

            // This is two fifths of the display height in integer pixels, so a 1920 px tall
            // display gives 768.
            final int imageHeight = size.y * 2 / 5;

            // The resize needs the view's width, which is known only after layout, so loading
            // waits for the next pre-draw pass.
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself at once, so each bind loads at most one image
                    // even as later frames are drawn.
                    imageView.getViewTreeObserver().removeOnPreDrawListener(this);

                    // An empty URL means no image: the view is hidden, and a recycled row's earlier
                    // load is cancelled. A failed load may have hidden the view, so it is shown again.
                    if(!summaryUnit.getImage_url().isEmpty()) {
                        imageView.setVisibility(View.VISIBLE);
                        imageView.getLayoutParams().height = imageHeight;
                        imageView.requestLayout();
                        Picasso.with(imageView.getContext()).load(summaryUnit.getImage_url()).resize(imageView.getWidth(), imageHeight).centerCrop().into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                // A failed load hides the image instead of leaving an empty block
                                // of imageHeight.
                                imageView.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        Picasso.with(imageView.getContext()).cancelRequest(imageView);
                        imageView.setVisibility(View.GONE);
                    }

                    // Returning true lets the pending draw go ahead.
                    return true;
                }
            });
        }
    }


    /**
     * Header row showing one article's cover image, title, date and publisher. Tapping the title
     * opens that article's URL in ArticleActivity.
     */
    public static class VHHeader extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView publisherView;
        TextView dateView;
        TextView titleView;

        public VHHeader(View v, final String articleUrl) {
            super(v);

            imageView = (ImageView) v.findViewById(R.id.summary_image);
            titleView = (TextView) v.findViewById(R.id.summary_title);
            dateView = (TextView) v.findViewById(R.id.summary_article_date);
            publisherView = (TextView) v.findViewById(R.id.summary_publisher_name);

            // The listener is set once per holder, with the URL given when the holder was created,
            // not on each bind.
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The same event is sent through both Mixpanel instances the helper returns.
                    CommonHelper.getMixpanel(view.getContext()).track("Full Article Opened", null);
                    CommonHelper.getAppMixpanel(view.getContext()).track("Full Article Opened", null);

                    Intent intent = new Intent(view.getContext(), ArticleActivity.class);
                    intent.putExtra(ARG_ARTICLE_URL, articleUrl);
                    view.getContext().startActivity(intent);
                }
            });
        }

        public void bindView(final Article article) {
            final String imageUrl = article.getImage_url();
            String summaryTitle = article.getTitle();
            Date publish_date = article.getPublishDate();

            Point size = new Point();
            WindowManager w = ((WindowManager)imageView.getContext().getSystemService(Context.WINDOW_SERVICE));
            w.getDefaultDisplay().getSize(size);
            int screenWidth = size.x;

            int screenHeight = size.y;

            final int imageHeight = screenHeight * 2 / 5;

            titleView.setText(summaryTitle);
            // The date shows as a short month name followed by a two-digit day, in the default
            // locale.
            dateView.setText(new SimpleDateFormat("MMM dd").format(publish_date));
            dateView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            publisherView.setText(article.getPublisher());

            // The publisher view takes half the screen width and sits at the parent's right edge,
            // replacing any layout params from the XML.
            RelativeLayout.LayoutParams publisherParams = new RelativeLayout.LayoutParams(screenWidth/2, RelativeLayout.LayoutParams.WRAP_CONTENT);
            publisherParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            publisherView.setLayoutParams(publisherParams);

            ViewTreeObserver vto = imageView.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    imageView.getViewTreeObserver().removeOnPreDrawListener(this);

                    // With an empty URL, the image view keeps whatever height and content it
                    // already had.
                    if(!imageUrl.isEmpty()) {
                        imageView.getLayoutParams().height = imageHeight;
                        imageView.requestLayout();
                        Picasso.with(imageView.getContext()).load(imageUrl).resize(imageView.getWidth(), imageHeight).centerCrop().into(imageView);
                    }

                    return true;
                }
            });
        }
    }

    /**
     * Share footer row; it has nothing to bind.
     */
    public static class VHFooter extends RecyclerView.ViewHolder {
        public VHFooter(View v) {
            super(v);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View v;
        if(viewType == TYPE_FOOTER) {
        //  Footer

            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_share, parent, false);
            holder = new VHFooter(v);
        }

        else if(viewType == TYPE_HEADER) {
        //  Header
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cover_summary, parent, false);

            holder = new VHHeader(v, article.getUrl());
        }

        else {
        //  General units
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_summary, parent, false);
            holder = new VHItem(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Rows are told apart by holder class, and a VHFooter matches neither check.
        if (holder instanceof VHHeader)
            ((VHHeader) holder).bindView(article);

        else if (holder instanceof VHItem)
            ((VHItem) holder).bindView(mDataSet.get(position));

    }

    @Override
    public int getItemCount() {
        // The count includes the header and footer entries, since both sit in the list.
        return mDataSet.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is tested first, so a one-entry list shows only a header. With two entries,
        // position 1 is the footer and there are no item rows.
        if (position == 0) return TYPE_HEADER;
        if (position == getItemCount()-1) return TYPE_FOOTER;

        return TYPE_ITEM;
    }
}
