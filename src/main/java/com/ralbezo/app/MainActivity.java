/*
 * Builds the main news screen: a swipeable, tabbed pager of news categories in the user's saved
 * order, plus the sign-in, onboarding, sign-out and settings flows around it. Settings and flags
 * are kept in UserDetailStore under keys such as showlogin, showonboarding, category_order, email,
 * myfeed and order_dirty. onCreate reads those flags and may start onboarding or login, and the
 * results come back through onActivityResult. That method updates signedIn and the stored flags,
 * then calls invalidateOptionsMenu so the menu is rebuilt from signedIn. The category order is
 * stored as '#'-joined names, which updateList splits and hands to CategoryPagerAdapter.
 */
package com.ralbezo.app;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
		implements CategoryFragment.OnDataPullRequestListener {

	ViewPager mViewPager;
	CategoryPagerAdapter mPagerAdapter;
	PagerSlidingTabStrip mSlidingTabs;
	/**
	 * Drives the menu: the login item's title and the profile item's visibility. Set from the
	 * stored email and cleared on sign-out.
	 */
	Boolean signedIn=false;
	/**
	 * While true, declining the login screen closes the app (see onActivityResult). It is also
	 * forwarded to the login screen as the "showlogin" extra.
	 */
	Boolean showLogin = true;
	Boolean showOnb = true;
	RegIdStore regIdStore;
	private PopupWindow window;

	// Add icons corresponding to categories
	private final static Iconify.IconValue[] tabIcons = {
			Iconify.IconValue.fa_home,
			Iconify.IconValue.fa_university,
			Iconify.IconValue.fa_globe,
			Iconify.IconValue.fa_suitcase,
			Iconify.IconValue.fa_trophy,
			Iconify.IconValue.fa_toggle_right,
			Iconify.IconValue.fa_tablet,
			Iconify.IconValue.fa_user,
	};

	// Implementation specific strings
	public final static String[] CATEGORIES
			= new String[]{"Top Stories", "India", "World", "Business", "Sports", "Entertain", "Technology", "My Feed"};

	/**
	 * Joins every category name with '#' and drops the trailing separator, giving "Top
	 * Stories#India#...#My Feed". updateList splits this same format with split("#").
	 */
	public static String getDefaultOrder(){
		String defaultorder="";
		for (int i = 0; i < CATEGORIES.length ; i++) {
			defaultorder += CATEGORIES[i]+"#";
		}
		return defaultorder.substring(0,defaultorder.length()-1);
	}

	/**
	 * These request codes tell results apart in onActivityResult. SIGN_IN_REQUEST covers both the
	 * login screen and onboarding, because Onboarding passes the login result back as its own.
	 */
	static final int SIGN_IN_REQUEST=1;
	static final int SIGN_OUT_REQUEST=2;
	static final int SETTINGS_REQUEST=3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The cookie store is attached to the shared REST client before any request.
		// PersistentCookieStore keeps cookies across launches, so later posts carry the session
		// cookies.
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		StorylineRestClient.setAsyncHttpClient(myCookieStore);
		super.onCreate(savedInstanceState);
		FacebookSdk.sdkInitialize(getApplicationContext());
		setContentView(R.layout.activity_main);

		// Rate this app Activity
		RateThisApp.onStart(this);
		RateThisApp.showRateDialogIfNeeded(this);

		// Hide title
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Custom view to show icon
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.actionbar_view);

		// Check device for Play Services APK and get GCM Id
		String regId="";
		// regId stays empty when Play Services is missing or no id is stored yet. An id requested
		// by registerInBackground is not copied into this local, so the device-feed fetch below is
		// skipped on that launch.
		regIdStore = new RegIdStore(getApplicationContext(),this);
		if (regIdStore.checkPlayServices()) {
			regIdStore.gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
			regId = regIdStore.getRegistrationId();
			Log.i("GCM Demo", "Registration Id : " + regId);
			if (regId.isEmpty()) {
				regIdStore.registerInBackground();
			}
		} else {
			Log.i("GCM Demo", "No valid Google Play Services APK found.");
		}

		// Get Local User Details (if Logged In)
		UserDetailStore userDetailStore = new UserDetailStore(this);
		String showLoginStr = userDetailStore.getUserDetails().get("showlogin");
		String showOnBoardingStr = userDetailStore.getUserDetails().get("showonboarding");
		String categoryOrderStr = userDetailStore.getUserDetails().get("category_order");

		// On first launch the default order is written, so the settings screen and updateList find
		// a value.
		if(categoryOrderStr==null){
			categoryOrderStr = getDefaultOrder();
			userDetailStore.addUserDetail("category_order", categoryOrderStr);
		}

		if (showLoginStr == null) {
			showLogin = true;
			userDetailStore.addUserDetail("showlogin", "true");
		}
		else{
			showLogin = Boolean.parseBoolean(showLoginStr);
		}

		// With no stored onboarding flag, it follows showLogin. For example, showlogin "false"
		// with no onboarding key means onboarding is never shown.
		if (showOnBoardingStr == null) {
			if(!showLogin){
				showOnb=false;
				userDetailStore.addUserDetail("showonboarding", "false");
			} else{
				showOnb=true;
				userDetailStore.addUserDetail("showonboarding", "true");
			}
		}
		else{
			showOnb = Boolean.parseBoolean(showOnBoardingStr);
		}

		if (showOnb) {
			Intent intent = new Intent(getApplicationContext(), Onboarding.class);
			intent.putExtra("showlogin",showLogin);
			// The flag is stored as false before the activity starts, so onboarding appears at
			// most once even if the user leaves partway through.
			userDetailStore.addUserDetail("showonboarding", "false");
			showOnb=false;
			startActivityForResult(intent, SIGN_IN_REQUEST);
		}
		else{
			if(showLogin){
				Intent intent = new Intent(getApplicationContext(), LoginRegisterActivity.class);
				intent.putExtra("showlogin",showLogin);
				startActivityForResult(intent, SIGN_IN_REQUEST);
			}
		}

		// A stored email is taken as signed in, and the profile is refreshed from the server.
		// Otherwise the anonymous feed is fetched by registration id.
		String userEmail = userDetailStore.getUserDetails().get("email");
		if(userEmail!=null){
			signedIn=true;
			CommonHelper.getMixpanel(getApplicationContext()).identify(userEmail);
			CommonHelper.getAppMixpanel(getApplicationContext()).identify(userEmail);
			getUserDetails();
		}
		else{
			if(!regId.isEmpty()){
				getDeviceFeed(regId);
			}
		}

		// The pager is built on every launch, whether or not a login or onboarding screen was
		// started on top.
		updateList();
	}

	// Get feed for a device irrespective of user login
	private void getDeviceFeed(String regId){
		// Posts the registration id and stores the returned array as "myfeed", joined with commas
		// using each element's JSON form. An empty array leaves the earlier stored value in place.
		final UserDetailStore userDetailStore = new UserDetailStore(this);
		RequestParams requestParams = new RequestParams();
		requestParams.put("regid", regId);
		StorylineRestClient.post("user/get_device_feed", requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				try {
					if(response.length()>0){
						Log.i("User Device Feed",response.join(","));
						userDetailStore.addUserDetail("myfeed", response.join(","));
					}
				} catch (JSONException e) {}
			}
		});
	}

	// Updates Pager according to category order preference
	public void updateList(){
		// Initialize the ViewPager and set an adapter
		mSlidingTabs =(PagerSlidingTabStrip) findViewById(R.id.tabs);
		// Can be called again after settings change. It rebuilds the adapter from the current
		// stored order.
		mViewPager = (ViewPager) findViewById(R.id.pager);

		// Get order
		UserDetailStore userDetailStore = new UserDetailStore(MainActivity.this);
		String categoryOrderStr = userDetailStore.getUserDetails().get("category_order");
		if(categoryOrderStr==null) {
			categoryOrderStr = getDefaultOrder();
		}
		String[] order =  categoryOrderStr.split("#");

		// Remove all views so that post-new-order fragments can be added
		mViewPager.removeAllViews();

		// Remove fragments from manager so that we stop older version of pager
		// from recreating fragment
		FragmentManager fragmentManager = getSupportFragmentManager();
		// FragmentPagerAdapter reuses existing fragments found by a tag built from the position.
		// If the old fragments stayed, position 0 would keep showing the category from before the
		// reorder. executePendingTransactions finishes the removal before the new adapter is set.
		// commitAllowingStateLoss lets this run from onActivityResult after state has been saved.
		List<Fragment> fragments = fragmentManager.getFragments();
		if (fragments != null) {
			FragmentTransaction ft=fragmentManager.beginTransaction();
			for(Fragment f : fragments){
				ft.remove(f);
			}
			ft.commitAllowingStateLoss();
			fragmentManager.executePendingTransactions();
		}

		// Set Adapter
		mPagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager(),order);
		mViewPager.setAdapter(mPagerAdapter);

		// Converts 4dp to pixels, for example 8px at density 2.0. The offscreen limit then keeps
		// two pages on each side of the current one alive.
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		mViewPager.setPageMargin(pageMargin);
		mViewPager.setOffscreenPageLimit(2);

		// Bind the tabs to the ViewPager
		mSlidingTabs.setViewPager(mViewPager);

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);

		// Associate searchable configuration with the SearchView
		SearchManager searchManager =
				(SearchManager) getSystemService(SEARCH_SERVICE);

		SearchView searchView = (SearchView) menu.findItem(R.id.action_search)
				.getActionView();

		// Search hint and search bar background
		searchView.setQueryHint(getString(R.string.search_hint));
		searchView.findViewById(R.id.search_plate).setBackgroundResource(R.drawable.abc_textfield_search_material);

		// Set Component specified at AndroidManifest
		searchView.setSearchableInfo(
				searchManager.getSearchableInfo(getComponentName()));

		// This method reruns on each invalidateOptionsMenu, so the login title and profile item
		// track signedIn.
		MenuItem loginItem= menu.findItem(R.id.action_login);

		if(signedIn){
			loginItem.setTitle(R.string.action_logout);
		}else{
			loginItem.setTitle(R.string.action_login);
		}
		menu.findItem(R.id.action_profile).setVisible(signedIn);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		switch (id){
			case R.id.action_login:
				// The same menu item signs out when signed in and opens the login screen
				// otherwise.
				if(signedIn){
					logoutUser();
				}else{
					Intent  loginRegisterIntent = new Intent(getApplicationContext(), LoginRegisterActivity.class);
					loginRegisterIntent.putExtra("showlogin",showLogin);
					startActivityForResult(loginRegisterIntent, SIGN_IN_REQUEST);
				}

				break;
			case R.id.action_profile:
				// The profile's logout returns RESULT_OK to the SIGN_OUT_REQUEST branch
				UserDetailStore details = new UserDetailStore(this);
				Intent userIntent = new Intent(getApplicationContext(), UserActivity.class);
				// Missing details are sent as empty strings, so UserActivity always receives a
				// string for each of the four keys.
				for (String key : new String[]{"fullname", "username", "email", "picture"}) {
					String value = details.getUserDetails().get(key);
					userIntent.putExtra(key, value != null ? value : "");
				}
				startActivityForResult(userIntent, SIGN_OUT_REQUEST);
				break;
			case R.id.action_share_app:
				CommonHelper.shareUrl(getApplicationContext(),"https://play.google.com/store/apps/details?id="+getPackageName(),"Ralbezo - News App",false,false);
				break;
			case R.id.action_rate_app:
				RateThisApp.launchRateIntent(this);
				break;
			case R.id.action_menu:

				Intent intent = new Intent(getApplicationContext(),SettingsActivity.class);
				// The outcome is read in onActivityResult through the order_dirty flag, not
				// through the result code.
				startActivityForResult(intent,SETTINGS_REQUEST);
				break;
			default:
				break;
		}



		// super is called for every item, including the ones handled above.
		return super.onOptionsItemSelected(item);
	}

	// Login/Logout Callback
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		final UserDetailStore userDetailStore = new UserDetailStore(this);

		// RESULT_OK signs the user in. RESULT_SKIPPED is accepted without signing in. Any other
		// result closes the app while the login prompt is still required.
		if(requestCode==SIGN_IN_REQUEST){
			if (resultCode == RESULT_OK) {
				signedIn=true;
				getUserDetails();
			}
			if(resultCode!=RESULT_OK && resultCode!=LoginRegisterActivity.RESULT_SKIPPED){
				if(showLogin) {
					finish();
				}
			}
			else{
				// Reached only on RESULT_OK or RESULT_SKIPPED, so the login screen is no longer
				// forced on later launches.
				userDetailStore.addUserDetail("showlogin","false");
				showLogin =false;
			}
		}
		else{
			if(requestCode==SIGN_OUT_REQUEST){
				if (resultCode == RESULT_OK){
					// Clears the local store and falls back to the device feed, the same steps
					// logoutUser takes after a successful server sign-out.
					userDetailStore.clear();
					signedIn=false;
					getDeviceFeed(regIdStore.getRegistrationId());
					invalidateOptionsMenu();
				}
			}
			else{
				if(requestCode==SETTINGS_REQUEST){
					// The pager is rebuilt only when settings left order_dirty as "true". The flag
					// is reset first, so the next settings visit without changes skips the
					// rebuild.
					String order_changed= userDetailStore.getUserDetails().get("order_dirty");
					if(order_changed!=null && order_changed.equals("true")){
						userDetailStore.addUserDetail("order_dirty","false");
						updateList();
					}
				}
			}
		}

	}


	// Local User Details are updated with server info
	private void getUserDetails(){

		// Posts with no parameters, relying on the session cookies set up in onCreate to identify
		// the user.
		StorylineRestClient.post("app/user_details", null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

				addUserDetails(response);
			}
		});

	}

	// Stores the user details returned by the server
	private void addUserDetails(JSONObject userDetails){

		// If any field is missing, getString or getJSONArray throws and nothing is stored, because
		// addUserDetails runs only after all six fields are read. The menu is refreshed either
		// way.
		HashMap<String, String> userDetailsMap = new HashMap<String, String>();
		try {
			UserDetailStore userDetailStore = new UserDetailStore(this);
			userDetailsMap.put("username", userDetails.getString("username"));
			userDetailsMap.put("email", userDetails.getString("email"));
			userDetailsMap.put("fullname", userDetails.getString("fullname"));
			userDetailsMap.put("firstname", userDetails.getString("firstname"));
			userDetailsMap.put("picture", userDetails.getString("picture"));
			userDetailsMap.put("myfeed", userDetails.getJSONArray("myfeed").join(","));
			userDetailStore.addUserDetails(userDetailsMap);

		} catch (JSONException e) {}

		invalidateOptionsMenu();

	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Used only by the sign-out failure handler, to decide whether to show the network toast.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Play Services is checked again on each resume, and the returned result is ignored.
		regIdStore.checkPlayServices();
	}

	@Override
	protected void onDestroy() {
		// Sends queued analytics events for both Mixpanel instances before the activity goes away.
		CommonHelper.getMixpanel(getApplicationContext()).flush();
		CommonHelper.getAppMixpanel(getApplicationContext()).flush();
		super.onDestroy();
	}

	// Sign Out
	private void logoutUser(){

		// The Facebook session is ended locally at once, whatever the server later replies.
		LoginManager.getInstance().logOut();
		final UserDetailStore userDetailStore = new UserDetailStore(this);
		final ProgressDialog progressDialog =  ProgressDialog.show(MainActivity.this,
				"", "Logging out...");


		RequestParams requestParams =new RequestParams();
		requestParams.put("regid", regIdStore.getRegistrationId());

		StorylineRestClient.post("app/sign_out", requestParams, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				progressDialog.dismiss();
				try {
					// Local state is cleared only when the server reports is_signed_in as false. A
					// missing key throws, is swallowed, and leaves the user signed in locally.
					Boolean success = !response.getBoolean("is_signed_in") ;

					if (success) {
						userDetailStore.clear();

						signedIn=false;
						getDeviceFeed(regIdStore.getRegistrationId());
						invalidateOptionsMenu();

					}
				} catch (Exception e) {
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwableException, JSONObject response) {
				// The dialog is dismissed in both callbacks. When the network is available, a
				// failure shows nothing.
				progressDialog.dismiss();
				if(!isNetworkAvailable()) {
					Toast.makeText(getApplicationContext(), "Network not Working", Toast.LENGTH_LONG).show();
				}
			}

		});
	}

	@Override
	public void onDataPull() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Casts each fragment held by the manager to CategoryFragment and asks it to reload its
		// data.
		List<Fragment> fragments = fragmentManager.getFragments();
		if (fragments != null) {
			for(Fragment f : fragments){
				((CategoryFragment)f).fetchCategoryData();
			}
		}
	}

	// Adapter that returns fragments based on index
	public class CategoryPagerAdapter extends FragmentPagerAdapter
			implements PagerSlidingTabStrip.IconTitleProvider {

		/**
		 * order[i] is the CATEGORIES index shown at tab i. It starts as the identity, so a name
		 * not found in the saved order keeps its default slot.
		 */
		private int[] order = {0, 1, 2, 3, 4, 5, 6, 7};


		/**
		 * For each position i, it finds j with CATEGORIES[j] equal to category_order[i]. For
		 * example, "India#Top Stories#..." gives order[0]=1 and order[1]=0, so tab 0 shows India.
		 * tabIcons is indexed the same way as CATEGORIES.
		 */
		private void setOrder(String[] category_order){
			int n = getCount();
			for ( int i=0 ; i<n ; i++){
				for (int j =0 ; j< n ; j++) {
					if(CATEGORIES[j].equals(category_order[i])){
						order[i]=j;
						break;
					}
				}
			}
		}

		public CategoryPagerAdapter(FragmentManager fm,String[] cat_order) {
			super(fm);
			setOrder(cat_order);
		}

		@Override
		public int getCount() {
			return CATEGORIES.length;
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only for a position with no existing fragment, which
			// is why updateList removes the old ones first.
			return CategoryFragment.newInstance(CATEGORIES[getPos(position)]);
		}

		private int getPos(int position){
			return order[position];
		}

		@Override
		public Drawable getPageIconDrawable(int position) {
			// Stays null if building the icon throws, and the tab strip then receives null.
			IconDrawable drawable=null;
			try {
				drawable = new IconDrawable(getApplicationContext(), tabIcons[getPos(position)])
						.sizeDp(25)
						.colorRes(R.color.category_icons);
			}
			catch (Exception e){}
			return drawable;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return CATEGORIES[getPos(position)];
		}
	}

}
