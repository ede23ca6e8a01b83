/*
 * Abstract FragmentActivity base holding package-visible fields for a view pager, its onboarding
 * fragment adapter and a page indicator; it defines no methods.
 */
package com.ralbezo.app;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.viewpagerindicator.PageIndicator;

import java.util.Random;

abstract public class BaseOnboarding extends FragmentActivity {

    private static final Random RANDOM = new Random();
    ViewPager mPager;
    OnboardingFragmentAdapter mAdapter;
    PageIndicator mIndicator;
}
