/*
 * Serves one OnboardingFragment per entry of CONTENT, using the same string as that page's title.
 */
package com.ralbezo.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The onboarding pages, in OnboardingFragment's order.
 */
class OnboardingFragmentAdapter extends FragmentPagerAdapter {

    /**
     * Position indexes this array directly, so page count, fragments and titles stay in step;
     * adding an entry adds a page.
     */
    protected static final String[] CONTENT = new String[]{"Discover", "Understand", "Track"};

    public OnboardingFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return OnboardingFragment.newInstance(CONTENT[position]);
    }

    @Override
    public int getCount() {
        return CONTENT.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return CONTENT[position];
    }
}
