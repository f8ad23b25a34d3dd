/*
 * Static helpers for one shared progress dialog and for alert dialogs. Each public showAlert
 * overload fills the missing intent or delegate with null and calls the private full version.
 */
package com.brideza.walletmaster.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.brideza.walletmaster.R;

public class DialogUtils {
	private static final String TAG = "com.brideza.walletmaster.utils.DialogUtils";
	/**
	 * The only progress dialog this class tracks; showProgressDialog replaces it and
	 * dismissProgressDialog clears it.
	 */
	private static ProgressDialog progressDialog;

	public static void showLoadingProgressDialog(Context con) {
		showProgressDialog(con, con.getString(R.string.alert_default_loading));
	}

	public static void showLoadingProgressDialog(Context con, String message) {
		showProgressDialog(con, message);
	}

	private static void createProgressDialog(Context con, CharSequence msg) {
		progressDialog = new ProgressDialog(con);
		progressDialog.setIndeterminate(true);
		// Taps outside the dialog do not cancel it, so it stays until dismissProgressDialog or the
		// next show.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(msg);
		progressDialog.show();
	}

	/**
	 * Any tracked dialog, shown or not, is dismissed and replaced, so at most one progress dialog
	 * is tracked at a time and the newest message wins.
	 */
	public static void showProgressDialog(Context con, CharSequence msg) {
		Log.d(TAG, "showProgressDialog(...)");
		if (progressDialog == null) {
			createProgressDialog(con, msg);
		} else if (progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
			createProgressDialog(con, msg);
		} else if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
			createProgressDialog(con, msg);
		}
	}

	public static void dismissProgressDialog() {
		Log.d(TAG, "dismissProgressDialog()");
		// Only a dialog that is showing is dismissed and cleared; one that is not showing stays
		// referenced until the next showProgressDialog replaces it.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public static void showAlert(final Context context, String title, String msg, String positiveButton) {
		showAlert(context, title, msg, positiveButton, null, null, null);
	}

	public static void showAlert(final Context context, String title, String msg, String positiveButton,
			String negativeButton) {
		showAlert(context, title, msg, positiveButton, negativeButton, null, null);
	}

	public static void showAlert(final Context context, String title, String msg, String positiveButton,
			String negativeButton, final AlertDelegate delegate) {
		showAlert(context, title, msg, positiveButton, negativeButton, null, delegate);
	}

	public static void showAlert(final Context context, String title, String msg, String positiveButton,
			String negativeButton, final Intent intent) {
		showAlert(context, title, msg, positiveButton, negativeButton, intent, null);
	}

	private static void showAlert(final Context context, String title, String msg, String positiveButton,
			String negativeButton, final Intent intent, final AlertDelegate delegate) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		if (title != null) {
			builder.setTitle(title);
		}

		if (msg != null) {
			builder.setMessage(msg);
		}

		// The positive button starts the intent, if one was given, before telling the delegate
		// true.
		builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (intent != null) {
					context.startActivity(intent);
				}
				if (delegate != null) {
					delegate.didCloseDialog(true);
				}
			}
		});

		// A negative button is added only when a label is given, and only its click reports false.
		// Closing the dialog any other way never calls the delegate.
		if (negativeButton != null) {
			builder.setCancelable(true);
			builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (delegate != null) {
						delegate.didCloseDialog(false);
					}
				}
			});
		}

		builder.show();
	}

	public interface AlertDelegate {
		/**
		 * was the OK button tapped?
		 * 
		 * @param ok
		 *            true if the positive button closed the dialog
		 */
		public void didCloseDialog(boolean ok);
	}

	public static void showDeprecationWarning(Context context) {
		DialogUtils.showAlert(context, context.getString(R.string.alert_deprecated_title),
				context.getString(R.string.alert_deprecated_message),
				context.getString(R.string.alert_deprecated_cancel));
	}

	/**
	 * Shows the retired title and message with null as the positive button label.
	 */
	public static void showRetiredError(Context context) {
		DialogUtils.showAlert(context, context.getString(R.string.alert_retired_title),
				context.getString(R.string.alert_retired_message), null);
	}
}
