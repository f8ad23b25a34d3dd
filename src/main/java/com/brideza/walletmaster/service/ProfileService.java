/*
 * Declares the profile operations and the callback type through which their results arrive. Every
 * operation except getPrimaryEmailAddress returns nothing and reports back through a
 * ProfileServiceDelegate. getPrimaryEmailAddress returns its answer directly.
 */
package com.brideza.walletmaster.service;

import android.content.Context;

import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.ConsumerProfile;
import com.brideza.walletmaster.domain.Password;

public abstract interface ProfileService {
 
	public void createProfile(Context context, ConsumerProfile consumerProfile, ProfileServiceDelegate delegate);
	public void updateProfile(Context context, ConsumerProfile consumerProfile, ProfileServiceDelegate delegate);
	public void getProfile(Context context, ProfileServiceDelegate delegate);
	public void submitForgotPassword(Context context, String emailAddress, ProfileServiceDelegate delegate);
	public void changePassword(Context context, Password password, ProfileServiceDelegate delegate);
	public String getPrimaryEmailAddress(Context context);

	/**
	 * Each callback pairs a result with a DataError. ProfileServiceImpl passes a null error on
	 * success and a null profile on failure.
	 */
	public static interface ProfileServiceDelegate {

		void gotProfile(ConsumerProfile profile, DataError error);

		void createdProfile(ConsumerProfile profile, DataError error);

		void updatedProfile(ConsumerProfile profile, DataError error);

		void submittedForgotPassword(DataError error);

		void passwordChanged(DataError error);

	}
	
	/**
	 * Supplies empty bodies for every callback, so a caller can subclass it and override only the
	 * callbacks its request triggers.
	 */
	public static abstract class PartialProfileServiceDelegate implements ProfileServiceDelegate {

		@Override
		public void gotProfile(ConsumerProfile profile, DataError error) {
		
		}

		@Override
		public void createdProfile(ConsumerProfile profile, DataError error) {
		}

		@Override
		public void updatedProfile(ConsumerProfile profile, DataError error) {
			
		}

		@Override
		public void submittedForgotPassword(DataError error) {
		}

		@Override
		public void passwordChanged(DataError error) {
		}
		
	}

}
