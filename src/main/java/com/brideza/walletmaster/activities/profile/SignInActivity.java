/*
 * Sign-in screen. It draws a background bitmap passed in the intent, pre-fills the email from
 * preferences and styles text for the dark or light welcome theme. Email is checked when focus
 * leaves the field, and password on focus loss and after every edit. Each check stores a flag, and
 * the button is enabled only when both flags hold. Signing in, from the button or the keyboard's
 * Go key, validates again, logs the user in with the credentials and fetches the profile. Success
 * logs in again with the profile, reports analytics and finishes with RESULT_OK; failure logs out
 * and shows an alert.
 */
package com.brideza.walletmaster.activities.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.ConsumerProfile;
import com.brideza.walletmaster.domain.ConsumerUser;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.InputValidationService;
import com.brideza.walletmaster.service.ProfileService;
import com.brideza.walletmaster.service.UiService;
import com.brideza.walletmaster.utils.DialogUtils;
import com.brideza.walletmaster.utils.Fonts;
import com.brideza.walletmaster.utils.WalletMasterApplication;

public class SignInActivity extends Activity{

	private final String TAG = this.getClass().getName();
	
	/**
	 * Read from the incoming intent and forwarded unchanged to ForgotPasswordActivity under the
	 * same extra key.
	 */
	private Bitmap background;
	
	// EditText fields
	private EditText email_editText;
	private EditText password_editText;
	
	// Buttons
	private Button sign_in_button;
	private TextView forgot_password_textView;
	
	// Input validations
	private boolean emailValid = false;
	/**
	 * Only checkEmail and checkPassword write these flags. Both start false, so the button starts
	 * disabled, even with a pre-filled email, until each field has been checked.
	 */
	private boolean passwordValid = false;
	
	// Theme
	private UiService.Theme welcomeTourTheme;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate(...)");
		super.onCreate(savedInstanceState);
		
		// Apply background image theme
		welcomeTourTheme = UiService.applyWelcomeTourTheme(this, R.style.DarkTheme, R.style.LightTheme);
		
		setContentView(R.layout.profile_sign_in_activity);
		
		background = getIntent().getParcelableExtra("background_bitmap");
		
		// Set background for main linear layout using passed Bitmap
		LinearLayout main_linear_layout = (LinearLayout) findViewById(R.id.main_linear_layout);
		main_linear_layout.setBackgroundDrawable(new BitmapDrawable(getResources(), background));
		
		// Prepare for styling
		Typeface normal = Fonts.getTypeface(Fonts.Weight.NORMAL, false);
		
		// Find text fields
		email_editText = (EditText) findViewById(R.id.email_editText);
		// Use preference to populate field
		email_editText.setText(HaloServices.getInstance().getPreferencesService().getPrimaryEmailAddress());
		
		password_editText = (EditText) findViewById(R.id.password_editText);
		
		// Enable keyboard go button for password field
		password_editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            // Go starts sign-in even while the button is disabled, since signInClick runs its
	            // own validation. Returning false leaves the default editor-action handling in
	            // place.
	            if (actionId == EditorInfo.IME_ACTION_GO) {
	        		Log.d(TAG, "Go clicked");
	        		signInClick();
	            }
	            return false;
	        }
	    });
		
		// Find buttons
		sign_in_button = (Button) findViewById(R.id.sign_in_button);
		sign_in_button.setTypeface(normal);

		forgot_password_textView = (TextView) findViewById(R.id.forgot_password_textView);
		
		// Find text views
		TextView info_line1_textView = (TextView) findViewById(R.id.info_line1_textView);
		
		// Setup theme-based text styling
		int styleId = 0;
		// styleId stays 0 if the theme is neither DARK nor LIGHT. Each branch picks text whose
		// shadow contrasts with it for that theme.
		if (welcomeTourTheme == UiService.Theme.DARK) {
			styleId = R.style.WhiteTextBlackShadow;
		}
		if (welcomeTourTheme == UiService.Theme.LIGHT) {
			styleId = R.style.BlackTextWhiteShadow;
		}
		info_line1_textView.setTextAppearance(this, styleId);
		forgot_password_textView.setTextAppearance(this, styleId);
		email_editText.setTextAppearance(this, styleId);
		password_editText.setTextAppearance(this, styleId);
		
		// Typefaces are set after setTextAppearance because a text appearance can carry its own
		// typeface and would replace one set earlier.
		info_line1_textView.setTypeface(normal);
		forgot_password_textView.setTypeface(normal);
		email_editText.setTypeface(normal);
		password_editText.setTypeface(normal);

		// Attach listeners to text fields
		setTextFieldsListeners();
		
		// Trigger checks
		enableSubmitIfFormSatisfied();
	}
	
	/**
	 * The report runs on every resume, so coming back from another screen counts as another view.
	 */
	@Override
	public void onResume() {
		Log.v(TAG, "onResume()");
		super.onResume();
		
		// Report screen to google analytics
		((WalletMasterApplication) getApplication()).reportScreenToGoogleAnalytics(getString(R.string.ga_screen_sign_in));
	}

	@Override
	public void onPause() {
		Log.v(TAG, "onPause()");
		super.onPause();
	}

	/**
	 * Login Click Button
	 */
	public void signInClick() {
		Log.v(TAG, "signInClick(...)");
		// checkAllFields short-circuits: with an invalid email, checkPassword does not run and
		// only the email error shows.
		if (checkAllFields()) {
			DialogUtils.showLoadingProgressDialog(this,getString(R.string.label_signing_you_in));
			final ConsumerUser consumerUser = new ConsumerUser(email_editText.getText().toString(), password_editText.getText().toString());
			
			// The first login call passes a null profile. It is repeated with the profile once
			// getProfile succeeds.
			HaloServices.getInstance().getAuthenticationService().logConsumerIn(consumerUser, null);
			
			HaloServices.getInstance().getProfileService().getProfile(this, new ProfileService.PartialProfileServiceDelegate() {
				@Override
				public void gotProfile(ConsumerProfile profile, DataError error) {
					// Dismissed before branching, so the dialog closes whatever the outcome.
					DialogUtils.dismissProgressDialog();
					
					if (profile != null && error == null) {
						// The server's profile id is copied onto the user before the second
						// logConsumerIn, so that call receives a user that carries it.
						consumerUser.setProfileId(profile.getProfileId());
						HaloServices.getInstance().getAuthenticationService().logConsumerIn(consumerUser, profile);
						
						// Show toast that profile is retrieved successfully
						CharSequence text = getString(R.string.label_signed_in_success);
						Toast.makeText(SignInActivity.this, text, Toast.LENGTH_LONG).show();
						
						// Report to google analytics
						((WalletMasterApplication) getApplication()).reportEventToGoogleAnalytics(
								getString(R.string.ga_event_category_profile),
								getString(R.string.ga_event_action_sign_in),
								getString(R.string.ga_event_label_success));
						
						// Send sign-in success result to the caller
						setResult(RESULT_OK);
						finish();
					} else {
						Log.e(TAG, "error: " + error.getStatusCode() + ", " + error.getErrorId());
						// Reverses the earlier logConsumerIn made with credentials only.
						HaloServices.getInstance().getAuthenticationService().logConsumerOut();
						
						// Show simple dialog
						String title = getString(R.string.label_signed_in_failed_title);
						String message = getString(R.string.label_signed_in_failed_body);
						DialogUtils.showAlert(SignInActivity.this, title, message, getString(R.string.alert_ok));
						
						// Report to google analytics
						((WalletMasterApplication) getApplication()).reportEventToGoogleAnalytics(
								getString(R.string.ga_event_category_profile),
								getString(R.string.ga_event_action_sign_in),
								getString(R.string.ga_event_label_failure));
					}
				}
			});
		}
	}
	
	/**
	 * The password check also runs after every edit, so typing the first character can enable the
	 * button, but only if emailValid is already true from an earlier email check.
	 */
	private void setTextFieldsListeners() {
		Log.v(TAG, "setTextFieldsListeners()");
		
		//==========================================
		sign_in_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signInClick();
			}
		});
		
		//==========================================
		email_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					checkEmail();
				}
			}
		});
		
		//==========================================
		password_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					checkPassword();
				}
			}
		});
		password_editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				checkPassword();
			}
		});
				
	}

	private boolean checkEmail() {
		// Every call refreshes the button, so a later valid email can enable it again. An invalid
		// one sets an inline error.
		emailValid = InputValidationService.isValidEmail(email_editText.getText().toString());
		
		if(!emailValid) {
			email_editText.setError(getString(R.string.err_invalid_email));
		}
		
		enableSubmitIfFormSatisfied();
		return emailValid;
	}

	private boolean checkPassword() {
		// Only emptiness is tested, so any non-empty password passes here.
		passwordValid = !InputValidationService.isEmptyText(password_editText.getText().toString());
		
		if(!passwordValid) {
			password_editText.setError(getString(R.string.err_password_not_empty));
		}
		
		enableSubmitIfFormSatisfied();
		return passwordValid;
	}
	
	/**
	 * Checks all input fields. Main use, checking on submit
	 * @return true if all fields are valid
	 */
	private boolean checkAllFields() {
		return (checkEmail() && checkPassword());
	}
	
	/**
	 * Checks whether all fields are valid. Main use, enabling submission
	 * @return true if all fields are valid
	 */
	private boolean checkFormSatisfaction() {
		// Reads the stored flags without running the validators again, so the result reflects each
		// field's last check.
		boolean submit =
			emailValid &&
			passwordValid;
		
		if(submit)
			Log.i(TAG, "Ready to submit form");
		
		return submit;
	}
	
	/**
	 * Enables/Disables the buttons related to submission based on form state
	 */
	private void enableSubmitIfFormSatisfied() {
		
	    	sign_in_button.setEnabled(checkFormSatisfaction());
	}
	
	public void forgotPasswordClick() {
		Log.v(TAG, "forgotPasswordClick(...)");
		
		
	}
	
	/**
	 * Sends the same bitmap under the same extra key this screen reads in onCreate.
	 */
	public void startForgotPasswordActivity(View v) {
		Log.v(TAG, "startForgotPasswordActivity()");
		
		Intent intent = new Intent(this, ForgotPasswordActivity.class);
		intent.putExtra("background_bitmap", background);
		startActivity(intent);
		
	}
	
}
