/*
 * Supplies one SummaryFragment page per timeline to a view pager, passing each page its timeline's
 * title, image link, first article headline, JSON text and id as arguments.
 */
package com.ralbezo.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class CollectionPagerAdapter extends FragmentStatePagerAdapter {

    private Context adapterContext;
    private ArrayList<Timeline> categoryTimelines;

    public CollectionPagerAdapter(FragmentManager fm, Context context, ArrayList<Timeline> timelines) {
        super(fm);
        adapterContext = context;
        categoryTimelines = timelines;
    }

    @Override
    public Fragment getItem(int i) {
        // A fresh fragment per call; the timeline must hold at least one article, since the
        // headline is taken from entry 0.
        Fragment fragment = new SummaryFragment();
        Bundle args = new Bundle();
        args.putString("title", categoryTimelines.get(i).getTitle());
        args.putString("image", categoryTimelines.get(i).getImage_url());
        args.putString("headline", categoryTimelines.get(i).getArticles().get(0).getTitle());
        args.putString("timeline", categoryTimelines.get(i).getJsonString());
        args.putInt("storyid", categoryTimelines.get(i).getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return categoryTimelines.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Pages are numbered from one, so position 0 is titled "OBJECT 1".
        return "OBJECT " + (position + 1);
    }
}
