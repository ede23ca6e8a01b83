/*
 * Inflates fragment_summary and fills it from the fragment's arguments: title and headline into
 * text views, an optional image URL loaded by Picasso, and a click on the whole page that passes
 * the "timeline" string on to SummaryActivity.
 */
package com.ralbezo.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

/**
 * One page of CollectionPagerAdapter: the title, headline and image arguments of a timeline. A tap
 * opens SummaryActivity with the "timeline" argument.
 */
public class SummaryFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must have been set when the fragment was made; they are read again inside
        // the click listener, hence final.
        final Bundle args = getArguments();
        View v = inflater.inflate(R.layout.fragment_summary, container, false);
        ((TextView) v.findViewById(R.id.summary_title)).setText(args.getString("title"));
        ((TextView) v.findViewById(R.id.summary_text)).setText(args.getString("headline"));

        String image = args.getString("image");
        // A null or empty URL skips loading and leaves the image view as laid out.
        if (image != null && !image.isEmpty()) {
            Picasso.with(getActivity()).load(image).into((ImageView) v.findViewById(R.id.summary_image));
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), SummaryActivity.class);
                intent.putExtra("timeline", args.getString("timeline"));
                startActivity(intent);
            }
        });
        return v;
    }
}
