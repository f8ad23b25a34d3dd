/*
 * Shows a screen where the user enters an email address to request a password reset. onCreate
 * applies the theme and the background bitmap passed in the intent, prefills the stored primary
 * email, styles the text, wires the listeners and then validates once so the button starts in the
 * right state. The emailValid field is the shared state: checkEmail recomputes it on every edit or
 * focus loss, and checkFormSatisfaction, the button state and resetPasswordClick all read it. A
 * reset click shows a progress dialog and calls the profile service, whose callback dismisses it,
 * shows an alert or a closing success dialog, and reports the outcome to analytics.
 */
package com.brideza.walletmaster.activities.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.InputValidationService;
import com.brideza.walletmaster.service.ProfileService;
import com.brideza.walletmaster.service.UiService;
import com.brideza.walletmaster.utils.DialogUtils;
import com.brideza.walletmaster.utils.Fonts;
import com.brideza.walletmaster.utils.WalletMasterApplication;

public class ForgotPasswordActivity extends Activity {
	/**
	 * Bitmap taken from the "background_bitmap" intent extra and used as the main layout's
	 * background for the life of the activity.
	 */
	private Bitmap background;
	private final String TAG = this.getClass().getName();

	private EditText email_editText;

	/**
	 * Starts false and is only changed by checkEmail. Because onCreate calls checkEmail, it
	 * reflects the prefilled text before the user types.
	 */
	private boolean emailValid = false;

	private Button reset_password_button;

	/**
	 * Value returned by applyWelcomeTourTheme. Only DARK and LIGHT pick a text style below.
	 */
	private UiService.Theme welcomeTourTheme;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate(...)");

		super.onCreate(savedInstanceState);

		// Called before setContentView, so any theme it sets on the activity is already in force
		// when the layout is inflated.
		welcomeTourTheme = UiService.applyWelcomeTourTheme(this, R.style.DarkTheme, R.style.LightTheme);
        
		setContentView(R.layout.profile_forgot_password_activity);

		background = getIntent().getParcelableExtra("background_bitmap");
		LinearLayout main_linear_layout = (LinearLayout) this.findViewById(R.id.main_linear_layout);
		main_linear_layout.setBackgroundDrawable(new BitmapDrawable(getResources(), background));
		
		Typeface normal = Fonts.getTypeface(Fonts.Weight.NORMAL, false);
		
		email_editText = (EditText) this.findViewById(R.id.email_editText);
		// The address is set before the text watcher is added, so this setText does not trigger
		// validation. The explicit checkEmail call at the end of onCreate covers it.
		String email = HaloServices.getInstance().getPreferencesService().getPrimaryEmailAddress();
		email_editText.setText(email);

		reset_password_button = (Button) this.findViewById(R.id.reset_password_button);
		reset_password_button.setTypeface(normal);
		
		TextView info_line1_textView = (TextView) this.findViewById(R.id.info_line1_textView);
		
		int text_appearance = 0;
		
		if (welcomeTourTheme == UiService.Theme.DARK) {
			text_appearance = R.style.WhiteTextBlackShadow;
		}
		if (welcomeTourTheme == UiService.Theme.LIGHT) {
			text_appearance = R.style.BlackTextWhiteShadow;
		}
		
		info_line1_textView.setTextAppearance(this, text_appearance);
		email_editText.setTextAppearance(this, text_appearance);
		
		// The typeface is set after setTextAppearance so the custom font takes effect over any
		// typeface the style applies.
		info_line1_textView.setTypeface(normal);
		email_editText.setTypeface(normal);

		// Wire up text fields
		setTextFieldsListeners();

		// Check valid fields
		checkEmail();

		// Sets the initial state of the submit button
		enableSubmitIfFormSatisfied();
	}

	@Override
	public void onResume() {
		Log.v(TAG, "onResume()");
		super.onResume();

		// Runs on every resume, so returning to this screen reports the screen view again.
		WalletMasterApplication application = (WalletMasterApplication) getApplication();
		application.reportScreenToGoogleAnalytics(getString(R.string.ga_screen_forgot_password));
	}

	@Override
	public void onPause() {
		Log.v(TAG, "onPause()");
		super.onPause();
	}

	/**
	 * Event listeners for fields that need validation
	 */
	private void setTextFieldsListeners() {
		Log.v(TAG, "setTextFieldsListeners()");

		// Submit
		reset_password_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click goes through resetPasswordClick, which repeats the validity check
				// before sending.
				resetPasswordClick();
			}
		});

		// Email
		// This doesn't clear the error when new characters are entered, only when the
		// focus changes or if they keep typing until it's valid
		email_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Validation runs only when focus leaves the field, not when it arrives.
				if (!hasFocus) {
					checkEmail();
				}
			}
		});

		// This checks while typing (a bit much, but will set the error faster if the email is incomplete)
		email_editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after each edit, so the error and the button state follow the text
				// keystroke by keystroke.
				checkEmail();
			}
		});
	}

	/**
	 * Checks if email entered is valid
	 * Note: This does not check if the email is in use. The server needs to be checked for that
	 *
	 * @returns boolean representing if email is valid
	 */
	private boolean checkEmail() {
		// Each call also refreshes the button through enableSubmitIfFormSatisfied, so callers do
		// not need to update it themselves.
		emailValid = InputValidationService.isValidEmail(email_editText.getText().toString());
		// Invalid input sets an error here, and a valid value clears it.
		if (!emailValid) {
			email_editText.setError(getString(R.string.err_invalid_email));
		} else {
			email_editText.setError(null);
		}

		enableSubmitIfFormSatisfied();
		return emailValid;
	}

	/**
	 * Checks if form is valid and enables the submit button if all required fields are valid
	 */
	private void enableSubmitIfFormSatisfied() {
		// The button's enabled state mirrors checkFormSatisfaction, which today is just
		// emailValid.
		reset_password_button.setEnabled(checkFormSatisfaction());
	}

	/**
	 * Returns true if the required fields are valid
	 *
	 * @returns boolean that represents if the form is satisfied.
	 */
	private boolean checkFormSatisfaction() {
		// Any further required field would need its flag combined here to affect both the button
		// and the submit guard.
		boolean ready = emailValid;

		if (ready) {
			Log.i(TAG, "Ready to submit form");
		}

		return ready;
	}

	/**
	 * Submit forgot password request
	 */
	public void resetPasswordClick() {
		Log.v(TAG, "resetPasswordClick(...)");

		// The guard means no request is sent while emailValid is false, whatever the button state.
		if (checkFormSatisfaction()) {
			DialogUtils.showLoadingProgressDialog(this, getString(R.string.label_sending_email));

			// The request is asynchronous. The progress dialog shown above is dismissed first in
			// the callback, whatever the outcome.
			HaloServices.getInstance().getProfileService().submitForgotPassword(this,
					email_editText.getText().toString(), new ProfileService.PartialProfileServiceDelegate() {
				@Override
				public void submittedForgotPassword(DataError error) {
					DialogUtils.dismissProgressDialog();
					if (error != null) {
						Log.e(TAG, "error: " + error.getStatusCode() + ", " + error.getErrorId());

						// The status code selects the alert text. For example, 401 shows the
						// email-not-found message. Any other code shows no alert, but is still
						// logged and reported as a failure.
						switch (error.getStatusCode()) {
						case 401:
							DialogUtils.showAlert(ForgotPasswordActivity.this,
									getString(R.string.err_invalid_email),
									getString(R.string.err_email_not_found),
									getString(R.string.alert_ok));
							break;
						case 400:
							DialogUtils.showAlert(ForgotPasswordActivity.this,
									getString(R.string.err_invalid_email),
									getString(R.string.label_creating_profile_failure_body),
									getString(R.string.alert_ok));
							break;
						case 503:
							DialogUtils.showAlert(ForgotPasswordActivity.this, 
									getString(R.string.label_service_not_available),
									getString(R.string.label_try_again_later),
									getString(R.string.alert_ok));
							break;
						}
						// Reported for every non-null error, including codes that showed no alert.
						WalletMasterApplication application = (WalletMasterApplication) getApplication();
						application.reportEventToGoogleAnalytics(getString(R.string.ga_event_category_profile), 
								getString(R.string.ga_event_action_forgot_password),
								getString(R.string.ga_event_label_failure));
					} else {
						// On success the activity stays open until the user confirms the dialog.
						okButtonDialog(getString(R.string.label_email_was_sent_title),
								getString(R.string.label_email_was_sent));
						WalletMasterApplication application = (WalletMasterApplication) getApplication();
						application.reportEventToGoogleAnalytics(getString(R.string.ga_event_category_profile), 
								getString(R.string.ga_event_action_forgot_password),
								getString(R.string.ga_event_label_success));
					}
				}
			});
		}
	}
	/**
	 * Builds a dialog that cannot be cancelled, so back or outside taps do not dismiss it. Its
	 * only button, OK, finishes the activity.
	 */
	private void okButtonDialog(String title, String message) {

		Log.v(TAG, "okButtonDialog(...)");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(message);
		builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				ForgotPasswordActivity.this.finish();
			}
		});
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
