/*
 * Persists app settings and session data in the context's default SharedPreferences, one key per
 * value, using the key constants below. Flags, counters and URLs are stored as primitives or
 * strings. Profile, user, stores, access token and theme objects are serialized to JSON with a
 * fresh Gson per call and parsed back the same way. Every setter writes through its own editor and
 * commit(), so a later getter in the same process sees the new value. Getters fall back to fixed
 * defaults when a key is absent, so a setter and getter for the same data must agree on key and
 * Gson type.
 */
package com.brideza.walletmaster.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.brideza.walletmaster.domain.ConsumerProfile;
import com.brideza.walletmaster.domain.ConsumerUser;
import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.domain.ui.AppTheme;
import com.brideza.walletmaster.domain.ui.ColorScheme;

import java.lang.reflect.Type;
import java.util.List;

public class PreferencesServiceImpl extends AbstractServiceAPIImpl implements PreferencesService {
	
	/**
	 * Uses the runtime class name, so a subclass logs under its own name rather than this one.
	 */
	private final String TAG = this.getClass().getName();

	/**
	 * These strings are the persisted identifiers: renaming one makes data saved under the old
	 * name unreachable, and the matching getter then returns its default.
	 */
	private static final String USER_CREDENTIALS = "USER_CREDENTIALS";
	private static final String USER_PROFILE = "USER_PROFILE";
	private static final String STORES = "STORES";
	private static final String APP_LOGO_URL = "APP_LOGO_URL";
	private static final String APP_WEB_PAGE_URL = "APP_WEB_PAGE_URL";
	private static final String FB_ACCESS_TOKEN = "FB_ACCESS_TOKEN";
	private static final String APP_THEME_JSON = "APP_THEME_JSON";
	private static final String COLOR_SCHEME_JSON = "COLOR_SCHEME_JSON";
	private static final String PRIMARY_EMAIL_ADDRESS = "PRIMARY_EMAIL_ADDRESS";
	private static final String WELCOME_TOUR_THEME = "WELCOME_TOUR_THEME";
	private static final String APP_FIRST_RUN = "APP_FIRST_RUN";
	private static final String LANDING_PAGE_URL = "LANDING_PAGE_URL";
	private static final String ORDERING = "ORDERING";
	private static final String SCAN_AND_PAY = "SCAN_AND_PAY";
	private static final String FB_AUTO_POST_NEVER_ASK = "FB_AUTO_POST_NEVER_ASK";
	private static final String FB_MANUAL_POST_COUNT = "FB_MANUAL_POST_COUNT";
	private static final String FIRST_ORDER = "FIRST_ORDER";

	/**
	 * commit() writes synchronously and its boolean result is not checked; the same
	 * edit-put-commit sequence is repeated by every setter in this class.
	 */
	@Override
	public void setFirstOrder(boolean firstOrder) {
		Log.v(TAG, "setFirstOrder(" + firstOrder + ")");

		Context context = HaloMobileLib.getLib().getContext();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		prefs.edit().putBoolean(FIRST_ORDER, firstOrder).commit();
	}

	/**
	 * Defaults to true when the key was never written, so a fresh install reads true until
	 * setFirstOrder(false) is stored.
	 */
	@Override
	public boolean isFirstOrder() {
		Context context = HaloMobileLib.getLib().getContext();

		boolean isFirstOrder = PreferenceManager
				.getDefaultSharedPreferences(context).getBoolean(FIRST_ORDER,
						true);
		Log.v(TAG, "isFirstOrder() = " + isFirstOrder);
		return isFirstOrder;
	}

	@Override
	public void setFbManualPostCount(int manualPostCount) {
		Log.v(TAG, "setFbManualPostCount(" + manualPostCount + ")");

		Context context = HaloMobileLib.getLib().getContext();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		prefs.edit().putInt(FB_MANUAL_POST_COUNT, manualPostCount).commit();
	}

	/**
	 * Returns 0 until a count has been stored; nothing here increments it, so a caller must read,
	 * add one and write the total back through setFbManualPostCount.
	 */
	@Override
	public int getFbManualPostCount() {
		Context context = HaloMobileLib.getLib().getContext();

		int count = PreferenceManager.getDefaultSharedPreferences(context)
				.getInt(FB_MANUAL_POST_COUNT, 0);
		Log.v(TAG, "getFbManualPostCount() = " + count);
		return count;
	}

	@Override
	public void setFbNeverAsk(boolean neverAsk) {
		Log.v(TAG, "setFbNeverAsk(" + neverAsk + ")");

		Context context = HaloMobileLib.getLib().getContext();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		prefs.edit().putBoolean(FB_AUTO_POST_NEVER_ASK, neverAsk).commit();
	}

	/**
	 * Defaults to false when the key is unset.
	 */
	@Override
	public boolean isFbNeverAsk() {
		Context context = HaloMobileLib.getLib().getContext();

		boolean isNever = PreferenceManager.getDefaultSharedPreferences(
				context).getBoolean(FB_AUTO_POST_NEVER_ASK, false);
		Log.v(TAG, "isFbNeverAsk() = " + isNever);
		return isNever;
	}

	@Override
	public void setScanAndPayEnabled(boolean enabled) {
		Log.v(TAG, "setScanAndPay(" + enabled + ")");

		Context context = HaloMobileLib.getLib().getContext();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		prefs.edit().putBoolean(SCAN_AND_PAY, enabled).commit();
	}

	/**
	 * Both this flag and the ordering flag below default to false, so they read false until a
	 * setter stores true.
	 */
	@Override
	public boolean isScanAndPayEnabled() {
		Context context = HaloMobileLib.getLib().getContext();

		boolean isScanAndPay = PreferenceManager
				.getDefaultSharedPreferences(context).getBoolean(SCAN_AND_PAY,
						false);
		Log.v(TAG, "isScanAndPay() = " + isScanAndPay);
		return isScanAndPay;
	}

	@Override
	public void setOrderingEnabled(boolean enabled) {
		Log.v(TAG, "setOrderingEnabled(" + enabled + ")");

		Context context = HaloMobileLib.getLib().getContext();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		prefs.edit().putBoolean(ORDERING, enabled).commit();
		
	}

	@Override
	public boolean isOrderingEnabled() {
		Context context = HaloMobileLib.getLib().getContext();

		return PreferenceManager.getDefaultSharedPreferences(
				context).getBoolean(ORDERING, false);
		
	}

	/**
	 * Android treats putString with a null value like remove, so setLandingPageUrl(null) clears
	 * the key and the getter returns null again.
	 */
	@Override
	public void setLandingPageUrl(String url) {
		Log.v(TAG, "setLandingPageUrl(" + url + ")");

		Context context = HaloMobileLib.getLib().getContext();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		prefs.edit().putString(LANDING_PAGE_URL, url).commit();
	}

	/**
	 * Returns null when no URL has been stored.
	 */
	@Override
	public String getLandingPageUrl() {
		Context context = HaloMobileLib.getLib().getContext();

		String landingPageUrl = PreferenceManager.getDefaultSharedPreferences(
				context).getString(LANDING_PAGE_URL, null);
		Log.v(TAG, "getLandingPageUrl() = " + landingPageUrl);
		return landingPageUrl;
	}

	@Override
	public void setAppFirstRun(boolean firstRun) {
		Log.v(TAG, "setAppFirstRun(" + firstRun + ")");

		Context context = HaloMobileLib.getLib().getContext();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		prefs.edit().putBoolean(APP_FIRST_RUN, firstRun).commit();
	}

	/**
	 * Defaults to true, so a first launch is recognised by the key being absent rather than by a
	 * stored value.
	 */
	@Override
	public boolean isAppFirsRun() {
		Context context = HaloMobileLib.getLib().getContext();

		boolean isAppFirsRun = PreferenceManager.getDefaultSharedPreferences(
				context).getBoolean(APP_FIRST_RUN, true);
		Log.v(TAG, "isAppFirsRun() = " + isAppFirsRun);
		return isAppFirsRun;
	}

	@Override
	public void setWelcomeTourTheme(String theme) {
		Log.v(TAG, "setWelcomeTourTheme(" + theme + ")");

		Context context = HaloMobileLib.getLib().getContext();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		prefs.edit().putString(WELCOME_TOUR_THEME, theme).commit();
	}

	/**
	 * Only the exact, case-sensitive strings "dark" and "light" are recognised. A missing key or
	 * any other text, for example "Light" or "blue", leaves the DARK fallback in place.
	 */
	@Override
	public UiService.Theme getWelcomeTourTheme() {
		Context context = HaloMobileLib.getLib().getContext();

		String theme = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(WELCOME_TOUR_THEME, null);
		Log.v(TAG, "getWelcomeTourTheme() = " + theme);

		UiService.Theme welcomeTourTheme = UiService.Theme.DARK;

		if (theme != null) {
			if (theme.equals("dark"))
				welcomeTourTheme = UiService.Theme.DARK;
			if (theme.equals("light"))
				welcomeTourTheme = UiService.Theme.LIGHT;
		}

		return welcomeTourTheme;
	}

	@Override
	public void setPrimaryEmailAddress(String primaryEmailAddress) {
		Log.v(TAG, "setPrimaryEmailAddress(" + primaryEmailAddress + ")");

		Context context = HaloMobileLib.getLib().getContext();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		prefs.edit()
				.putString(PRIMARY_EMAIL_ADDRESS, primaryEmailAddress)
				.commit();
	}

	@Override
	public String getPrimaryEmailAddress() {
		Context context = HaloMobileLib.getLib().getContext();

		return PreferenceManager
				.getDefaultSharedPreferences(context).getString(
						PRIMARY_EMAIL_ADDRESS, null);
	}

	/**
	 * A null argument leaves whatever scheme is already stored untouched; nothing is removed,
	 * unlike setProfile and setUser.
	 */
	@Override
	public void setColorScheme(ColorScheme colorScheme) {
		if (colorScheme != null) {
			Context context = HaloMobileLib.getLib().getContext();

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);

			String colorSchemeJson = getTestColorSchemeJson();

			prefs.edit().putString(COLOR_SCHEME_JSON, colorSchemeJson).commit();
		}
	}

	/**
	 * Gson returns null for a null JSON string, so an unset key yields null. Malformed stored JSON
	 * is not caught here and reaches the caller as a JsonSyntaxException.
	 */
	@Override
	public ColorScheme getColorScheme() {
		Context context = HaloMobileLib.getLib().getContext();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Gson gson = new GsonBuilder().create();

		return gson.fromJson(
				prefs.getString(COLOR_SCHEME_JSON, null), ColorScheme.class);
	}

	private String getTestColorSchemeJson() {
		return "{\"name\":\"Dark Hawaiian Night color scheme\",\"elements\":[{\"name\":\"default_button_background\",\"states\":[{\"name\":\"disabled\",\"colorStops\":[{\"value\":0,\"color\":\"#5C5C5C\"},{\"value\":0.5,\"color\":\"#5C5C5C\"},{\"value\":0.5,\"color\":\"#525252\"},{\"value\":1,\"color\":\"#525252\"}]},{\"name\":\"default\",\"colorStops\":[{\"value\":0,\"color\":\"#F25E2B\"},{\"value\":0.5,\"color\":\"#F25E2B\"},{\"value\":0.5,\"color\":\"#F14C13\"},{\"value\":1,\"color\":\"#F14C13\"}]},{\"name\":\"pressed\",\"colorStops\":[{\"value\":0,\"color\":\"#A9350D\"},{\"value\":0.5,\"color\":\"#A9350D\"},{\"value\":0.5,\"color\":\"#912E0B\"},{\"value\":1,\"color\":\"#912E0B\"}]}]},{\"name\":\"main_nav_bar_background\",\"states\":[{\"name\":\"default\",\"colorStops\":[{\"value\":0,\"color\":\"#5C5C5C\"},{\"value\":0.5,\"color\":\"#474747\"},{\"value\":1,\"color\":\"#333333\"}]}]}]}";
	}

	/**
	 * Stores the profile as default Gson JSON under USER_PROFILE; null removes the key so
	 * getProfile then returns null.
	 */
	@Override
	public void setProfile(ConsumerProfile profile) {
		Context context = HaloMobileLib.getLib().getContext();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		if (profile != null) {
			Gson gson = new GsonBuilder().create();

			String profileJson = gson.toJson(profile);

			prefs.edit().putString(USER_PROFILE, profileJson).commit();
		} else {
			prefs.edit().remove(USER_PROFILE).commit();
		}

	}

	/**
	 * Uses the same default Gson settings as setProfile so the round trip matches. An absent key
	 * gives null, while malformed JSON throws rather than returning null.
	 */
	@Override
	public ConsumerProfile getProfile() {
		Context context = HaloMobileLib.getLib().getContext();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Gson gson = new GsonBuilder().create();

		return gson.fromJson(
				prefs.getString(USER_PROFILE, null), ConsumerProfile.class);

	}

	/**
	 * Same null-removes rule as setProfile, applied to USER_CREDENTIALS. Default Gson serializes
	 * every non-static, non-transient field of the ConsumerUser.
	 */
	@Override
	public void setUser(ConsumerUser consumerUser) {
		Context context = HaloMobileLib.getLib().getContext();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		if (consumerUser != null) {
			Gson gson = new GsonBuilder().create();

			String consumerUserJson = gson.toJson(consumerUser);

			prefs.edit().putString(USER_CREDENTIALS, consumerUserJson).commit();
		} else {
			prefs.edit().remove(USER_CREDENTIALS).commit();
		}

	}

	/**
	 * Null when no user was stored or after setUser(null); malformed JSON is not caught.
	 */
	@Override
	public ConsumerUser getUser() {
		Context context = HaloMobileLib.getLib().getContext();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Gson gson = new GsonBuilder().create();

		return gson.fromJson(
				prefs.getString(USER_CREDENTIALS, null), ConsumerUser.class);
	}

	/**
	 * A null or an empty list both remove the key. So an empty list does not round-trip:
	 * setStores(new ArrayList<>()) followed by getStores() returns null, not an empty list.
	 */
	@Override
	public void setStores(List<Store> stores) {
		Context context = HaloMobileLib.getLib().getContext();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		if (stores != null && !stores.isEmpty()) {
			Gson gson = new GsonBuilder().create();

			String storesJson = gson.toJson(stores);

			prefs.edit().putString(STORES, storesJson).commit();
		} else {
			prefs.edit().remove(STORES).commit();
		}

	}

	@Override
	public List<Store> getStores() {
		Context context = HaloMobileLib.getLib().getContext();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Gson gson = new GsonBuilder().create();

		// The anonymous TypeToken subclass keeps the generic List<Store> type at runtime, so Gson
		// builds Store elements instead of generic maps.
		Type listType = new TypeToken<List<Store>>() {
		}.getType();

		List<Store> stores = null;
		// Unlike the other JSON getters, parse failures here are logged and turned into null.
		// JsonSyntaxException extends JsonParseException, so it has to be caught first; the
		// reverse order would not compile.
		try {
			stores = gson.fromJson(prefs.getString(STORES, null), listType);
		} catch (JsonSyntaxException jse) {
			Log.e(TAG, jse.getMessage());
			stores = null;
		} catch (JsonParseException jpe) {
			Log.e(TAG, jpe.getMessage());
			stores = null;
		}

		return stores;
	}

	/**
	 * Web page and logo URLs are stored as plain strings without any checks. Their getters return
	 * null while the key is unset.
	 */
	@Override
	public void setWebPageUrl(String url) {
		Context context = HaloMobileLib.getLib().getContext();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		prefs.edit().putString(APP_WEB_PAGE_URL, url).commit();

	}

	@Override
	public String getWebPageUrl() {
		Context context = HaloMobileLib.getLib().getContext();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getString(APP_WEB_PAGE_URL, null);
	}

	@Override
	public void setAppLogoUrl(String url) {
		Context context = HaloMobileLib.getLib().getContext();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		prefs.edit().putString(APP_LOGO_URL, url).commit();

	}

	@Override
	public String getAppLogoUrl() {
		Context context = HaloMobileLib.getLib().getContext();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getString(APP_LOGO_URL, null);
	}

	/**
	 * Serializes the AccessToken with default Gson reflection over its fields; null removes the
	 * stored token.
	 */
	@Override
	public void setFbAccessToken(AccessToken accessToken) {
		Context context = HaloMobileLib.getLib().getContext();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		if (accessToken != null) {
			Gson gson = new GsonBuilder().create();

			String accessTokenJson = gson.toJson(accessToken);

			prefs.edit().putString(FB_ACCESS_TOKEN, accessTokenJson).commit();
		} else {
			prefs.edit().remove(FB_ACCESS_TOKEN).commit();
		}

	}

	/**
	 * An absent key yields null; malformed stored JSON is not caught and throws
	 * JsonSyntaxException.
	 */
	@Override
	public AccessToken getFbAccessToken() {
		Context context = HaloMobileLib.getLib().getContext();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Gson gson = new GsonBuilder().create();

		return gson.fromJson(prefs.getString(
				FB_ACCESS_TOKEN, null), AccessToken.class);

	}

	/**
	 * Does not return null. When no theme is stored, a new AppTheme filled with the class defaults
	 * is returned but not saved, so each call builds a fresh object until setAppTheme writes one.
	 * A stored theme is returned exactly as parsed, with no default filling.
	 */
	@Override
	public AppTheme getAppTheme() {
		Context context = HaloMobileLib.getLib().getContext();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Gson gson = new GsonBuilder().create();

		AppTheme appTheme = gson.fromJson(prefs.getString(APP_THEME_JSON, null),
				AppTheme.class);
		
		if (appTheme == null) {
			Log.w(TAG, "appTheme() = null, falling back to default gray/white theme");
			appTheme = new AppTheme();
			appTheme.setAccentColor(AppTheme.defaultAccentColor);
			appTheme.setTextTheme(AppTheme.defaultTextTheme);
			appTheme.setTheme(AppTheme.defaultTheme);
		}

		return appTheme;
	}

	/**
	 * Replaces a null accent colour, text theme or theme with its AppTheme default before saving.
	 * This modifies the caller's object in place, and getAppTheme later reads these filled values
	 * back. A null argument writes nothing and keeps the previous theme.
	 */
	@Override
	public void setAppTheme(AppTheme appTheme) {
		if (appTheme != null) {
			if (appTheme.getAccentColor() == null) {
				appTheme.setAccentColor(AppTheme.defaultAccentColor);
			}
			if (appTheme.getTextTheme() == null) {
				appTheme.setTextTheme(AppTheme.defaultTextTheme);
			}
			if (appTheme.getTheme() == null) {
				appTheme.setTheme(AppTheme.defaultTheme);
			}
			Log.v(TAG, "setAppTheme(" + appTheme + ")");

			Context context = HaloMobileLib.getLib().getContext();

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);

			Gson gson = new GsonBuilder().create();

			String appThemeJson = gson.toJson(appTheme);

			Log.v(TAG, "appThemeJson(" + appThemeJson + ")");

			prefs.edit().putString(APP_THEME_JSON, appThemeJson).commit();
		}

	}

}
