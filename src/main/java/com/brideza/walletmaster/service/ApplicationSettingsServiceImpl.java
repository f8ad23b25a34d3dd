/*
 * Loads the app settings through the DAO's callback, parses the raw response with Gson, saves the
 * parsed settings to the preferences and then hands them to the delegate. The delegate is also
 * called after a failed request or an unparsable body, with null settings in the latter case. The
 * country, month and year lists are built fresh on each call, without any network access.
 */
package com.brideza.walletmaster.service;

import android.content.Context;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.brideza.walletmaster.dao.ApplicationSettingsDao;
import com.brideza.walletmaster.dao.ApplicationSettingsDaoImpl;
import com.brideza.walletmaster.dao.DataCallback;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.Country;
import com.brideza.walletmaster.domain.MobileAppSettings;
import com.brideza.walletmaster.domain.Month;
import com.brideza.walletmaster.domain.State;
import com.brideza.walletmaster.domain.Year;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Fetches the mobile app settings and stores them in the preferences; also supplies the fixed
 * choice lists (countries with their states, expiry months and years).
 */
public class ApplicationSettingsServiceImpl extends AbstractServiceAPIImpl implements ApplicationSettingsService {

	private final String TAG = this.getClass().getName();

	/**
	 * Created once per service object; every settings request of this object goes through it.
	 */
	private ApplicationSettingsDao dao = new ApplicationSettingsDaoImpl();

	/**
	 * On success the settings are saved to PreferencesService before the delegate is called.
	 */
	@Override
	public void getApplicationSettings(final Context context, final ApplicationSettingsServiceDelegate delegate) {
		Log.v(TAG, "getApplicationSettings(...)");
		dao.getApplicationSettings(context, new DataCallback() {

			@Override
			public void performCallback(DataError error, String originalResponse) {
				// The error is handed over first, null or not; parsing goes on afterwards, so a
				// body that came with an error is still parsed.
				processError(error);
				MobileAppSettings settings = null;
				try {
					// Malformed JSON is logged and leaves settings null, which the delegate then
					// receives.
					settings = new GsonBuilder().create().fromJson(originalResponse, MobileAppSettings.class);
				} catch (JsonParseException jpe) {
					Log.v(TAG, jpe.getMessage());
				}
				// Settings are stored only when parsing succeeded and the request reported no
				// error, so a failed fetch leaves the earlier stored values untouched.
				if (settings != null && error == null) {
					storeSettings(settings);
				}
				// Runs after storeSettings, so the delegate can already read the new values from
				// PreferencesService.
				delegate.gotApplicationSettings(settings, error);
			}
		});
	}

	private void storeSettings(MobileAppSettings settings) {
		PreferencesService prefs = HaloServices.getInstance().getPreferencesService();
		// The flags are Boolean; an unset flag counts as disabled.
		prefs.setScanAndPayEnabled(Boolean.TRUE.equals(settings.getScanAndPayEnabled()));
		prefs.setOrderingEnabled(Boolean.TRUE.equals(settings.getOrderingEnabled()));
		// The remaining values are passed on as they are, null included.
		prefs.setLandingPageUrl(settings.getLandingPageUrl());
		prefs.setWelcomeTourTheme(settings.getWelcomeTourTheme());
		prefs.setColorScheme(settings.getColorScheme());
		prefs.setWebPageUrl(settings.getWebPageUrl());
		prefs.setAppLogoUrl(settings.getAppLogoUrl());
		prefs.setAppTheme(settings.getAppTheme());
	}

	@Override
	public List<Country> getSupportedCountries() {
		List<Country> countries = new ArrayList<Country>();
		// Each country's first state is its fallback selection, so the lists must stay non-empty:
		// California for the US, Alberta for Canada. Arrays.asList makes each state list
		// fixed-size, so entries can be replaced but not added or removed.
		countries.add(new Country("US", "United States", Arrays.asList(
				new State("CA", "California"), new State("FL", "Florida"), new State("IL", "Illinois"),
				new State("NY", "New York"), new State("TX", "Texas"), new State("WA", "Washington"))));
		countries.add(new Country("CA", "Canada", Arrays.asList(
				new State("AB", "Alberta"), new State("BC", "British Columbia"), new State("ON", "Ontario"),
				new State("QC", "Quebec"))));
		return countries;
	}

	/**
	 * "01" .. "12", numbered 1 .. 12.
	 */
	@Override
	public List<Month> getMonths() {
		List<Month> months = new ArrayList<Month>();
		for (int i = 1; i <= 12; i++) {
			// %02d pads single digits, so month 3 becomes "03", the MM of an MMYY expiry.
			months.add(new Month(String.format(Locale.US, "%02d", i), i));
		}
		return months;
	}

	/**
	 * This year and the next ten, as 4-digit names.
	 */
	@Override
	public List<Year> getYears() {
		List<Year> years = new ArrayList<Year>();
		// Only the year is read, so the current year is offered even for months already past; for
		// year Y the list has eleven entries, Y to Y + 10.
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		for (int y = thisYear; y <= thisYear + 10; y++) {
			years.add(new Year(String.valueOf(y), y));
		}
		return years;
	}
}
