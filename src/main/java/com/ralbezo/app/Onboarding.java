/*
 * Shows the onboarding pages in a pager with a circle indicator and hands the login outcome back
 * to its caller.
 */
package com.ralbezo.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

public class Onboarding extends BaseOnboarding {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.themed_circles);
		mAdapter = new OnboardingFragmentAdapter(
				getSupportFragmentManager());

		mPager = (ViewPager)findViewById(R.id.onboarding_pager);
		mPager.setAdapter(mAdapter);

		mIndicator = (CirclePageIndicator)findViewById(R.id.onboarding_indicator);
		mIndicator.setViewPager(mPager);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result that reaches this activity, including one from the login screen started by an
		// onboarding page, becomes this activity's result unchanged, and the activity closes.
		setResult(resultCode);
		finish();
	}

}
