/*
 * Implements ProfileService by handing each remote request to a ProfileDaoImpl and turning the
 * DAO's DataCallback into the matching delegate call. A DAO error goes to the inherited
 * processError and then to the delegate unchanged. On success the raw response is parsed into a
 * ConsumerProfile, and a parse failure becomes an ERROR_UNKNOWN DataError. getPrimaryEmailAddress
 * answers synchronously from the device accounts and does not use the DAO.
 */
package com.brideza.walletmaster.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;
import android.util.Patterns;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brideza.walletmaster.dao.DataCallback;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.dao.ProfileDao;
import com.brideza.walletmaster.dao.ProfileDaoImpl;
import com.brideza.walletmaster.domain.ConsumerProfile;
import com.brideza.walletmaster.domain.Password;

import java.util.regex.Pattern;

public class ProfileServiceImpl extends AbstractServiceAPIImpl implements
		ProfileService {

	private final String TAG = this.getClass().getName();

	/**
	 * One DAO per service instance; delegates run inside the DAO callbacks, on whatever thread the
	 * DAO invokes them.
	 */
	private ProfileDao dao = new ProfileDaoImpl();

	@Override
	public void getProfile(Context context,
			final ProfileServiceDelegate delegate) {
		Log.v(TAG, "getProfile(...)");
		
		dao.getProfile(context, new DataCallback() {

			@Override
			public void performCallback(DataError error, String originalResponse) {
				if (error != null) {
					Log.e(TAG, error.toString());
					processError(error);
					delegate.gotProfile(null, error);
				} else {
					ConsumerProfile consumerProfile = getConsumerProfileFromResponse(originalResponse);
					// error is null in this branch, so an unparsable response reaches the delegate
					// as a null profile with an ERROR_UNKNOWN error.
					if (consumerProfile == null) {
						delegate.gotProfile(null, new DataError(0, DataError.ERROR_UNKNOWN, null));
					} else {
						delegate.gotProfile(consumerProfile, null);
					}
				}
			}

		});
	}

	/**
	 * Returns null instead of throwing: any exception is logged and swallowed, and Gson also
	 * yields null for a null or empty response. Every caller treats that null as a failed request.
	 */
	private ConsumerProfile getConsumerProfileFromResponse(String response) {
		ConsumerProfile consumerProfile = null;
		Gson gson = new GsonBuilder().create();

		try {
			consumerProfile = gson
					.fromJson(response, ConsumerProfile.class);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		return consumerProfile;
	}

	@Override
	public void createProfile(Context context,
			final ConsumerProfile consumerProfile,
			final ProfileServiceDelegate delegate) {
		Log.v(TAG, "createProfile(...)");
		
		dao.createProfile(context, consumerProfile, new DataCallback() {

			@Override
			public void performCallback(DataError error, String originalResponse) {
				if (error != null) {
					Log.e(TAG, error.toString());
					processError(error);
					delegate.createdProfile(null, error);
				} else {
					ConsumerProfile consumerProfile = getConsumerProfileFromResponse(originalResponse);
					// As in getProfile, an unparsable reply is reported as a failure even though
					// the DAO gave no error.
					if (consumerProfile == null) {
						delegate.createdProfile(null, new DataError(0, DataError.ERROR_UNKNOWN, null));
					} else {
						delegate.createdProfile(consumerProfile, null);
					}
				}
			}

		});
	}

	@Override
	public String getPrimaryEmailAddress(Context context) {
		Log.v(TAG, "getPrimaryEmailAddress(...)");
		String email = null;
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;

		// The last matching Google account wins
		Account[] accounts = AccountManager.get(context).getAccounts();
		for (Account account : accounts) {
			// An account must have an email-shaped name and a type containing the substring
			// "google"; if no account passes both checks, null is returned.
			if (emailPattern.matcher(account.name).matches()) {
				if (account.type.contains("google")) {
					email = account.name;
					Log.d(TAG, "email: " + email);
				}
			}
		}

		return email;
	}

	@Override
	public void submitForgotPassword(Context context, String emailAddress,
			final ProfileServiceDelegate delegate) {
		Log.v(TAG, "submitForgotPassword(...)");
		
		dao.submitForgotPassword(context, emailAddress, new DataCallback() {

			@Override
			public void performCallback(DataError error, String originalResponse) {
				// Only the error matters here: the response body is ignored and success is
				// reported as a null error.
				if (error != null) {
					processError(error);
					Log.e(TAG, error.toString());
					delegate.submittedForgotPassword(error);
				} else {
					delegate.submittedForgotPassword(null);
				}
			}

		});
	}

	@Override
	public void changePassword(Context context, Password password,
			final ProfileServiceDelegate delegate) {
		Log.v(TAG, "changePassword(...)");
		
		dao.changePassword(context, password, new DataCallback() {

			@Override
			public void performCallback(DataError error, String originalResponse) {
				// No branching here: the DAO error, null on success, is passed to processError and
				// to passwordChanged as it is.
				processError(error);
				delegate.passwordChanged(error);
			}

		});
	}

	@Override
	public void updateProfile(Context context,
			final ConsumerProfile consumerProfile,
			final ProfileServiceDelegate delegate) {
		Log.v(TAG, "updateProfile(...)");
		
		dao.updateProfile(context, consumerProfile, new DataCallback() {

			@Override
			public void performCallback(DataError error, String originalResponse) {
				// Same error path as getProfile; on success the response is parsed rather than the
				// consumerProfile that was sent being echoed back.
				if (error != null) {
					processError(error);
					Log.e(TAG, error.toString());
					delegate.updatedProfile(null, error);
				} else {
					ConsumerProfile consumerProfile = getConsumerProfileFromResponse(originalResponse); 
					if (consumerProfile == null) {
						// Same as in getProfile: an unparsable response gives a null profile with
						// an ERROR_UNKNOWN error.
						delegate.updatedProfile(null, new DataError(0, DataError.ERROR_UNKNOWN, null));
					} else {
						delegate.updatedProfile(consumerProfile, null);
					}
				}
			}

		});
	}

}
