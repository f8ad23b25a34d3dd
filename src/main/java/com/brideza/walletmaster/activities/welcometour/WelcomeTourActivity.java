/*
 * Entry screen that either forwards a logged-in user to the main app or shows a five-page
 * swipeable tour with join and sign-in buttons. onCreate applies a dark or light theme and reads
 * the "animate" and "requestSettings" extras, which both default to true. It then calls
 * initializeApplication, which may wait for an asynchronous settings fetch before initializeLayout
 * runs. initializeLayout builds a theme-dependent resource map, which the pager adapter and the
 * page indicator both read, and blurs the splash image into a background. That bitmap is handed to
 * the sign-in and join screens. An OK result from either goes to runMainApp, which opens the
 * landing web page or the browse screen and finishes this activity.
 */
package com.brideza.walletmaster.activities.welcometour;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.activities.BrowseActivity;
import com.brideza.walletmaster.activities.LandingWebPageActivity;
import com.brideza.walletmaster.activities.profile.CreateProfileActivity;
import com.brideza.walletmaster.activities.profile.SignInActivity;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.MobileAppSettings;
import com.brideza.walletmaster.service.ApplicationSettingsService.PartialApplicationSettingsServiceDelegate;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.UiService;
import com.brideza.walletmaster.service.UiService.Theme;
import com.brideza.walletmaster.ui.component.CirclePageIndicator;
import com.brideza.walletmaster.utils.Fonts;
import com.brideza.walletmaster.utils.WalletMasterApplication;

import java.util.HashMap;
import java.util.Map;

public class WelcomeTourActivity extends FragmentActivity {
	private static final String TAG = WelcomeTourActivity.class.getName();

	/**
	 * Built in initializeLayout and passed as the "background_bitmap" extra to the sign-in and
	 * join screens; stays null when a logged-in user is forwarded straight away.
	 */
	private Bitmap blurredBackground;
	private boolean animate;
	private boolean requestSettings;

	/**
	 * Returned by applyWelcomeTourTheme; it selects the icon set and indicator colour here, and
	 * the text style inside each page.
	 */
	private Theme welcomeTourTheme;

	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;

	/**
	 * Request codes that onActivityResult matches to decide whether a finished screen should open
	 * the main app.
	 */
	static final int SIGN_IN_REQUEST = 1;
	static final int JOIN_REQUEST	 = 2;

	CirclePageIndicator indicator;
    WindowManager windowManager;

	/**
	 * Five matches cases 0 to 4 in getItem; any higher position would fall to the default page,
	 * which has the set_pickup icon and no text.
	 */
	int pagesCount = 5;

	/**
	 * Builds each tour page on demand from the theme and the resource map, which are captured when
	 * the adapter is constructed.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

		Theme theme;
		Map<String, Integer> drawableResourcesForTheme;

		public ScreenSlidePagerAdapter(FragmentManager fm, Theme theme, Map<String, Integer> drawableResourcesForTheme) {
			super(fm);
			Log.v(TAG,"ScreenSlidePagerAdapter(...)");
			this.drawableResourcesForTheme = drawableResourcesForTheme;
			this.theme = theme; 
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = new WelcomeTourPageFragment(
						WelcomeTourActivity.this, theme, 
						getString(R.string.welcome_set_pickup), null, 
						drawableResourcesForTheme.get("set_pickup")); 
				break;
			case 1:
				fragment = new WelcomeTourPageFragment(
						WelcomeTourActivity.this, theme, 
						getString(R.string.welcome_save_time), null, 
						drawableResourcesForTheme.get("save_time"));                    
				break;
			case 2:
				fragment = new WelcomeTourPageFragment(
						WelcomeTourActivity.this, theme, 
						getString(R.string.welcome_no_wallet), null, 
						drawableResourcesForTheme.get("no_wallet"));                     
				break;
			case 3:
				fragment = new WelcomeTourPageFragment(
						WelcomeTourActivity.this, theme, 
						getString(R.string.welcome_scan_pay), null, 
						drawableResourcesForTheme.get("scan_pay")); 
				break;
			// Only this last page has a second line, the "coming soon" label; the others pass null
			// and leave it empty.
			case 4:
				fragment = new WelcomeTourPageFragment(
						WelcomeTourActivity.this, theme, 
						getString(R.string.welcome_loyalty), getString(R.string.label_coming_soon), 
						drawableResourcesForTheme.get("loyalty")); 
				break;
			default:
				fragment = new WelcomeTourPageFragment(
						WelcomeTourActivity.this, theme, 
						null, null, 
						drawableResourcesForTheme.get("set_pickup"));
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return pagesCount;
		}

	}

	/*********/
	/**  LIFECYCLE METHODS  **/
	/*********/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate(...)");
		super.onCreate(savedInstanceState);

		// Applies the dark or light style to this activity; the returned value drives every theme
		// choice that follows.
		welcomeTourTheme = UiService.applyWelcomeTourTheme(this, R.style.DarkTheme, R.style.LightTheme);

		Intent intent = getIntent();
		animate = intent.getBooleanExtra("animate", true);
		requestSettings = intent.getBooleanExtra("requestSettings", true);

		setContentView(R.layout.welcome_tour_activity);

		// The stored primary email is filled from the profile service only when none is stored
		// yet, so an existing value is kept.
		if(HaloServices.getInstance().getPreferencesService().getPrimaryEmailAddress() == null) {
			HaloServices.getInstance().getPreferencesService().setPrimaryEmailAddress(HaloServices.getInstance().getProfileService().getPrimaryEmailAddress(this));
		}

		initializeApplication();
	}

	@Override 
	public void onResume() {
		Log.v(TAG, "onResume()");
		super.onResume();
	}

	@Override 
	public void onPause() {
		Log.v(TAG, "onPause()");
		super.onPause();
	}

	/*********/
	/**  HELPER METHODS  **/
	/*********/
	
	private void initializeApplication() {
		Log.v(TAG, "initializeApplication(...)");
		
		// With requestSettings false, the fetch is skipped and the layout is built at once.
		if(requestSettings) {
			HaloServices.getInstance().getApplicationSettingsService().getApplicationSettings(this, new PartialApplicationSettingsServiceDelegate() {
				@Override
				public void gotApplicationSettings(MobileAppSettings mobileAppSettings, DataError error) {
					if(mobileAppSettings == null || error != null) {
						// Fetching settings failed
						// TODO: reflect changes in the UI
						// An unreadable reply gives no settings and no error, and so no message.
						Log.e(TAG, "error: " + error);
						if (error != null) {
							showErrorToast(error.getErrorMessage());
						}
					}
					
					// Runs on success and on failure alike, so the tour appears only after the
					// settings reply arrives, whatever its outcome.
					initializeLayout();
				}
			});
			
		}
		else {
			initializeLayout();
		}

	}
	
	private void initializeLayout() {
		Log.v(TAG, "initializeLayout()");
		// runMainApp finishes this activity, so none of the tour views are set up for a logged-in
		// user.
		if( HaloServices.getInstance().getAuthenticationService().isLoggedIn() ) {
			// Start main activity - the user is already logged in
			runMainApp();
		}
		else {

			Map<String, Integer> drawableResourcesForTheme = initializeDrawableResourcesForTheme(welcomeTourTheme);

			LinearLayout contents_linear_layout = (LinearLayout) findViewById(R.id.contents_linear_layout);
			LinearLayout blured_background_linear_layout = (LinearLayout) findViewById(R.id.blured_background_linear_layout);  
			ProgressBar progress_bar = (ProgressBar) findViewById(R.id.progress_bar);

			Typeface base_font = Fonts.getTypeface(Fonts.Weight.NORMAL, false);

			Button join_now_button = (Button) findViewById(R.id.join_now_button);
			join_now_button.setTypeface(base_font);
			join_now_button.setText(getString(R.string.label_join_now));

			Button sign_in_button = (Button) findViewById(R.id.sign_in_button);
			sign_in_button.setTypeface(base_font);
			sign_in_button.setText(getString(R.string.label_sign_in));
			
			// The splash image is shrunk through resizeBitmap (factor 8) and then blurred (15f);
			// the result is kept in the field so the next screens can reuse it.
			Bitmap resizedBackground = HaloServices.getInstance().getImageService().resizeBitmap(getResources(), R.drawable.splashscreen, 8);
		    blurredBackground = HaloServices.getInstance().getImageService().blurBitmap(resizedBackground, getApplicationContext(), 15f);
		    blured_background_linear_layout.setBackgroundDrawable(new BitmapDrawable(getResources(), blurredBackground));	    

			mPager = (ViewPager) findViewById(R.id.pager);
			mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), welcomeTourTheme, drawableResourcesForTheme);
			mPager.setAdapter(mPagerAdapter);
			
			windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			indicator = (CirclePageIndicator) findViewById(R.id.indicator);
            indicator.setViewPager(mPager);
			// The dot radius scales with the screen size reported by the image service, divided by
			// 80.
			indicator.setRadius(HaloServices.getInstance().getImageService().getScreenSize(windowManager) / 80);
            indicator.setFillColor(Color.TRANSPARENT);
            indicator.setEnlargeSelectedRatio(2);
            indicator.setSpacingRatio(2);
			// Stroke and fill share the map's colour, which is white for the dark theme and black
			// for the light one, so the dots read as solid.
			indicator.setStrokeColor(drawableResourcesForTheme.get("page_indicator_color"));
			indicator.setCircleFilled(true);
			indicator.setCircleFillColor(drawableResourcesForTheme.get("page_indicator_color"));
			// Keep the indicator in sync with the selected page
            mPager.setOnPageChangeListener(new SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    indicator.setCurrentItem(position);
                }
            });


		    // The progress bar stays visible until this point, covering the wait for settings and
		    // the image work.
		    progress_bar.setVisibility(View.GONE);

			// When animating, the background fades in over 1000 ms starting at once, and the
			// contents wait 1000 ms and then fade in over 500 ms, so they appear after the
			// background at 1.5 s in total.
			if(animate) {
				fadeInView(blured_background_linear_layout, 0L, 1000L);
				fadeInView(contents_linear_layout, 1000L, 500L);
			}
			else {
				blured_background_linear_layout.setVisibility(View.VISIBLE);
				contents_linear_layout.setVisibility(View.VISIBLE);
			}
			
			((WalletMasterApplication) this.getApplication()).reportScreenToGoogleAnalytics(getString(R.string.ga_screen_welcome));
		}
	}

	/**
	 * The returned map is keyed by page and colour names; set_pickup is the one key filled for
	 * every theme, and the other keys are filled only for DARK or LIGHT.
	 */
	private Map<String, Integer> initializeDrawableResourcesForTheme(Theme theme) {
		Log.v(TAG, "initializeResourcesForTheme(...)");
		Map<String, Integer> resources = new HashMap<String, Integer>();

		resources.put("set_pickup", R.drawable.welcome_set_time);

		if (theme == Theme.DARK) {
			resources.put("save_time", R.drawable.welcome_no_line_white);
			resources.put("no_wallet", R.drawable.welcome_no_wallet_white);
			resources.put("scan_pay", R.drawable.welcome_scanandpay_white);
			resources.put("loyalty", R.drawable.welcome_trophy_white);
            resources.put("page_indicator_color", Color.WHITE);
		}

		if (theme == Theme.LIGHT) {
			resources.put("save_time", R.drawable.welcome_no_line_black);
			resources.put("no_wallet", R.drawable.welcome_no_wallet_black);
			resources.put("scan_pay", R.drawable.welcome_scanandpay_black);
			resources.put("loyalty", R.drawable.welcome_trophy_black);
            resources.put("page_indicator_color", Color.BLACK);
		}

		return resources;
	}

	/**
	 * The blurred background goes along as an extra, and the outcome returns to onActivityResult
	 * under SIGN_IN_REQUEST.
	 */
	public void startSignInActivity(View v) {
		Log.v(TAG, "startSignInActivity()");
		Intent intent = new Intent(this, SignInActivity.class);
		intent.putExtra("background_bitmap", blurredBackground);
		startActivityForResult(intent, SIGN_IN_REQUEST);
	}

	/**
	 * Same as sign-in but under JOIN_REQUEST; either screen returning OK leads to the main app.
	 */
	public void startCreateProfileActivity(View v) {
		Log.v(TAG, "startCreateProfileActivity()");
		Intent intent = new Intent(this, CreateProfileActivity.class);
		intent.putExtra("background_bitmap", blurredBackground);
		startActivityForResult(intent, JOIN_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "onActivityResult()");
		// Check which request we're responding to
		if (requestCode == SIGN_IN_REQUEST) {
			// Make sure the request was successful
			if (resultCode == RESULT_OK) {
				runMainApp();
			}
		}
		if (requestCode == JOIN_REQUEST) {
			// Make sure the request was successful
			if (resultCode == RESULT_OK) {
				runMainApp();
			}
		}


	}

	/**
	 * A stored landing page URL sends the user to the landing web page; otherwise they go to the
	 * browse screen.
	 */
	private void runMainApp() {
		Log.v(TAG, "runMainApp()");
		
		Intent intent = null;
		
		if( HaloServices.getInstance().getPreferencesService().getLandingPageUrl() != null ) {
			intent = new Intent(this, LandingWebPageActivity.class);
		} else {
			intent = new Intent(this, BrowseActivity.class);
		}
		
		if (intent != null) {
			// Fade into the next screen
			startActivity(intent);
			// The fade replaces the default transition, and finish removes the tour, so Back from
			// the next screen does not return here.
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			finish();
		}
	}

	/**
	 * Visibility is set just after the animation starts, so the view is shown while its opacity
	 * rises from 0 to 1 after offset ms over duration ms, speeding up toward the end.
	 */
	private void fadeInView(View view, long offset, long duration) {
		Animation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setStartOffset(offset);
		anim.setDuration(duration);
		anim.setInterpolator(new AccelerateInterpolator());
		view.startAnimation(anim);
		view.setVisibility(View.VISIBLE);
	}

	private void showErrorToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

}
