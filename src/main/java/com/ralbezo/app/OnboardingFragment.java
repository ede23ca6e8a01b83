/*
 * Renders one onboarding page, chosen by its title "Discover", "Understand" or "Track". getIndex
 * turns the title into the index shared by descriptions, backgrounds and onbIcons. The title is
 * set by newInstance, saved in onSaveInstanceState and read back in the creation callbacks, and
 * the instance is retained across configuration changes. The skip and next buttons both start the
 * login screen, and its result reaches the hosting activity.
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

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

public final class OnboardingFragment extends Fragment {
	private static final String KEY_CONTENT = "OnboardingFragment:Content";

	static final String[] descriptions = new String[]{

		// Discover
		"Find trending news stories across different categories from India and the world",

		// Understand
		"Get the start-to-end crux of any news. Understand whats going on in less than a minute",

		// Track
		"Follow developments on topics of interest with just a tap while reading the crux. All followed topics appear in \"My Feed\""
	};

	static final int[] backgrounds = new int[]{
		R.drawable.discover,
		R.drawable.understand,
		R.drawable.track,
	};

	static final Iconify.IconValue[] onbIcons = {
			Iconify.IconValue.fa_compass,
			Iconify.IconValue.fa_lightbulb_o,
			Iconify.IconValue.fa_rss
	};


	/**
	 * Gives 0, 1 or 2 for the three known titles and -1 for any other. The result indexes all
	 * three page arrays.
	 */
	public static int getIndex(String content){
		return "Discover".equals(content) ? 0 : ("Understand".equals(content) ? 1 : ("Track".equals(content) ? 2 : -1));
	}

	private String mContent = "";
	private int mContentIndex = -1;
	ImageView icon;


	/**
	 * The title is written straight into fields, so it survives only through setRetainInstance and
	 * the saved instance state.
	 */
	public static OnboardingFragment newInstance(String content) {
		OnboardingFragment fragment = new OnboardingFragment();
		fragment.mContent=content;
		fragment.mContentIndex = getIndex(content);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
			mContentIndex = getIndex(mContent);
		}
		// Keeps this instance, and with it mContent and mContentIndex, across configuration
		// changes.
		setRetainInstance(true);
	}


	// Start the LoginRegister Activity
	final static int SIGN_IN_REQUEST=1;
	void launchLoginRegisterActivity(){
		// Reads the flag MainActivity put on the hosting activity's intent, defaulting to true,
		// and forwards it unchanged to the login screen.
		Boolean showLogin = getActivity().getIntent().getBooleanExtra("showlogin",true);
		Intent intent = new Intent(getActivity().getApplicationContext(), LoginRegisterActivity.class);
		intent.putExtra("showlogin",showLogin);
		startActivityForResult(intent, SIGN_IN_REQUEST);
	}

	TextView text;
	TextView text_title;
	TextView next_text;
	TextView skip_text;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
			mContentIndex = getIndex(mContent);
		}
		View v = inflater.inflate(R.layout.onboarding, container, false);
		text = (TextView) v.findViewById(R.id.onboarding_text);
		text.setText(descriptions[mContentIndex]);

		text_title= (TextView)v.findViewById(R.id.onboarding_text_title);
		text_title.setText(mContent);

		// Special buttons
		next_text= (TextView) v.findViewById(R.id.next_text);
		skip_text = (TextView) v.findViewById(R.id.skip_text);

		skip_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchLoginRegisterActivity();
			}
		});

		next_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchLoginRegisterActivity();
			}
		});

		// Only the last page swaps skip for next. Both buttons lead to the same login screen.
		if("Track".equals(mContent)){
			next_text.setVisibility(View.VISIBLE);
			skip_text.setVisibility(View.GONE);
		}

		int id = backgrounds[mContentIndex];
		v.setBackgroundResource(id);

		icon = (ImageView) v.findViewById(R.id.onboarding_icon);
		IconDrawable d = new IconDrawable(getActivity().getApplicationContext(), onbIcons[mContentIndex])
				.colorRes(R.color.onboarding_icons);
		icon.setImageDrawable(d);
		// Alpha runs from 0 to 255, so 127 draws the icon at about half opacity.
		d.setAlpha(127);
		// Only the Track icon gets 30px of padding on each side.
		if("Track".equals(mContent)) icon.setPadding(30,30,30,30);
		icon.setBackgroundResource(R.drawable.back_circle);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
			mContentIndex = getIndex(mContent);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the title is saved. The index is recomputed from it with getIndex on restore.
		outState.putString(KEY_CONTENT, mContent);
	}
}
