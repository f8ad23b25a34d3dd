package com.brideza.walletmaster.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.brideza.walletmaster.activities.BrowseActivity;
import com.brideza.walletmaster.activities.LandingWebPageActivity;
import com.brideza.walletmaster.service.HaloServices;

/**
 * Sends the user back to the home screen after telling them why.
 */
public class RedirectUtility {

	/**
	 * Shows an alert; its only button opens the home screen and finishes the activity. Home is the
	 * landing web page when a landing page URL is stored, otherwise the browse screen (the same
	 * rule as the welcome tour).
	 */
	public static void redirectHome(String title, String message, String buttonLabel, final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Class<?> home = HaloServices.getInstance().getPreferencesService().getLandingPageUrl() != null
								? LandingWebPageActivity.class : BrowseActivity.class;
						Intent intent = new Intent(activity, home);
						// Drops the screens above home, e.g. the menu of the closed store.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activity.startActivity(intent);
						activity.finish();
					}
				})
				.show();
	}
}
