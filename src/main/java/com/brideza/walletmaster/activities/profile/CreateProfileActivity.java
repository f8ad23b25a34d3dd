package com.brideza.walletmaster.activities.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.activities.web.GenericWebViewActivity;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.ConsumerProfile;
import com.brideza.walletmaster.domain.ConsumerUser;
import com.brideza.walletmaster.service.HaloMobileLib;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.InputValidationService;
import com.brideza.walletmaster.service.ProfileService;
import com.brideza.walletmaster.service.UiService;
import com.brideza.walletmaster.utils.DialogUtils;
import com.brideza.walletmaster.utils.Fonts;
import com.brideza.walletmaster.utils.SystemUtil;
import com.brideza.walletmaster.utils.WalletMasterApplication;

public class CreateProfileActivity extends Activity {
	private final String TAG = getClass().getName();
	
	private EditText first_name_editText;
	private EditText last_name_editText;
	private EditText email_editText;
	private EditText phone_editText;
	private EditText password_editText;
	private EditText confirm_password_editText;
	
	private boolean firstNameValid = false;
	private boolean lastNameValid = false;
	private boolean emailValid = false;
	private boolean phoneValid = false;
	private boolean passwordValid = false;
	private boolean passwordsMatch = false;
	
	private Button create_profile_button;
	
	private Bitmap background;
	private UiService.Theme welcomeTourTheme;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate(...)");
		super.onCreate(savedInstanceState);
		
		welcomeTourTheme = UiService.applyWelcomeTourTheme(this, R.style.DarkTheme, R.style.LightTheme);
        
		setContentView(R.layout.profile_create_activity);

		//Get background bitmap and set background
		background = getIntent().getParcelableExtra("background_bitmap");
		
		ScrollView main_scrollview = (ScrollView) findViewById(R.id.main_scrollview);
		main_scrollview.setBackgroundDrawable(new BitmapDrawable(getResources(), background));
		
		Typeface normal = Fonts.getTypeface(Fonts.Weight.NORMAL, false);
		Typeface normal_italic = Fonts.getTypeface(Fonts.Weight.NORMAL, true);

		first_name_editText = (EditText) findViewById(R.id.first_name_editText);
		last_name_editText = (EditText) findViewById(R.id.last_name_editText);
		email_editText = (EditText) findViewById(R.id.email_editText);
		// The email field is filled in from the profile service's primary address.
		email_editText.setText(HaloServices.getInstance().getProfileService().getPrimaryEmailAddress(this));
		phone_editText = (EditText) findViewById(R.id.phone_editText);
		password_editText = (EditText) findViewById(R.id.password_editText);
		confirm_password_editText = (EditText) findViewById(R.id.confirm_password_editText);
		
		// passwordValid is still false here, so the confirm field always starts disabled.
		enableConfirmPassword(passwordValid);
		
		create_profile_button = (Button) findViewById(R.id.create_profile_button);
		create_profile_button.setTypeface(normal);
		
		TextView info_line1_textView = (TextView) findViewById(R.id.info_line1_textView);
		TextView info_phone_textView = (TextView) findViewById(R.id.info_phone_textView);
		TextView agreement_textView = (TextView) findViewById(R.id.agreement_textView);
		TextView info_required_fields = (TextView) findViewById(R.id.info_required_fields);
		
		buildAgreementText(agreement_textView);
		
		//Determine the appropriate text style based on the theme
		int textStyle = 0;
		// These are two separate checks. If the theme is neither DARK nor LIGHT, textStyle stays
		// 0.
		if (welcomeTourTheme == UiService.Theme.DARK) {
			textStyle = R.style.WhiteTextBlackShadow;				
		} if (welcomeTourTheme == UiService.Theme.LIGHT) {
			textStyle = R.style.BlackTextWhiteShadow;
		}
		
		//Set text styles	
		info_line1_textView.setTextAppearance(this, textStyle);
		info_phone_textView.setTextAppearance(this, textStyle);
		agreement_textView.setTextAppearance(this, textStyle);
		info_required_fields.setTextAppearance(this, textStyle);
		first_name_editText.setTextAppearance(this, textStyle);
		last_name_editText.setTextAppearance(this, textStyle);
		email_editText.setTextAppearance(this, textStyle);
		phone_editText.setTextAppearance(this, textStyle);
		password_editText.setTextAppearance(this, textStyle);
		confirm_password_editText.setTextAppearance(this, textStyle);
		
		
		//Set text header fonts
		info_line1_textView.setTypeface(normal);
		info_phone_textView.setTypeface(normal);
		agreement_textView.setTypeface(normal);
		info_required_fields.setTypeface(normal_italic);
		
		//Set form fields fonts
		first_name_editText.setTypeface(normal);
		last_name_editText.setTypeface(normal);
		email_editText.setTypeface(normal);
		phone_editText.setTypeface(normal);
		password_editText.setTypeface(normal);
		confirm_password_editText.setTypeface(normal);
		
		setTextFieldsListeners();
		// Email is the only field filled in before the user types, so its flag is computed now.
		// The other flags stay false until their fields lose focus or change, which keeps the
		// submit button disabled at first.
		checkEmail();
		
		enableSubmitIfFormSatisfied();
	}
	
	
	@Override
	public void onResume() {
		Log.v(TAG, "onResume()");
		// This is reported on every resume, so coming back from the terms or policy web view
		// reports the screen again.
		super.onResume();
		((WalletMasterApplication) getApplication()).reportScreenToGoogleAnalytics(getString(R.string.ga_screen_register_account));
	}
	
	@Override
	public void onPause() {
		Log.v(TAG, "onPause()");
		super.onPause();
	}
	
	
	/**
	 * Every check is run again here because the flags can be stale. For example, passwordsMatch is
	 * only refreshed when the confirm field changes, so editing the password after a match would
	 * otherwise leave it true.
	 */
	public void createProfileClick() {
		Log.v(TAG, "createProfileClick()");
		
		//Double check form is valid
		if (checkAllFields()) {
			final ConsumerProfile submittedProfile = new ConsumerProfile();
			submittedProfile.setFirstName(first_name_editText.getText().toString());
			submittedProfile.setLastName(last_name_editText.getText().toString());
			submittedProfile.setEmailAddress(email_editText.getText().toString());
			submittedProfile.setPhoneNumber(phone_editText.getText().toString());
			submittedProfile.setPassword(password_editText.getText().toString());
			
			//Create profile via service
			DialogUtils.showLoadingProgressDialog(this, getString(R.string.label_creating_profile));
			HaloServices.getInstance().getProfileService().createProfile(this, submittedProfile, new ProfileService.PartialProfileServiceDelegate() {
				@Override
				public void createdProfile(ConsumerProfile profile, DataError error) {
					// The progress dialog is dismissed before either branch so it never stays up
					// over the result.
					DialogUtils.dismissProgressDialog();
					
					//Success case
					if (profile != null && error == null) {
						Log.d(TAG, "Profile created: " + profile);
						
						//Log consumer in via service
						ConsumerUser consumerUser = new ConsumerUser(profile.getProfileId(), profile.getEmailAddress(), submittedProfile.getPassword());
						HaloServices.getInstance().getAuthenticationService().logConsumerIn(consumerUser, profile);
						
						//Show update message to user
						CharSequence text = getString(R.string.label_creating_profile_success);
						Toast.makeText(CreateProfileActivity.this, text, Toast.LENGTH_LONG).show();
						
						//Google analytics
						((WalletMasterApplication) getApplication()).reportEventToGoogleAnalytics(getString(R.string.ga_event_category_profile), getString(R.string.ga_event_action_register), getString(R.string.ga_event_label_success));
						
						//Finish activity with result
						CreateProfileActivity.this.setResult(Activity.RESULT_OK);
						CreateProfileActivity.this.finish();
					}
					
					//Error case
					else {
						// Any failure logs the consumer out, including a reply that has a profile
						// and an error.
						HaloServices.getInstance().getAuthenticationService().logConsumerOut();
						Log.e(TAG, "Couldn't create profile: " + error.toString());

						//See if error is because of email already existing
						if (error.getStatusCode() != null && error.getStatusCode() == 409) { //Status code 409 = already exists
							DialogUtils.showAlert(CreateProfileActivity.this, 
												  getString(R.string.label_creating_profile_failure_title), 
												  getString(R.string.label_creating_profile_already_exists), 
												  getString(R.string.alert_ok));
							// Focus moves to the email field so the error shows on the field the
							// 409 refers to.
							email_editText.requestFocus();
							email_editText.setError(getString(R.string.err_email_already_exists));
						}
						
						//Otherwise just show generic message
						else {
							DialogUtils.showAlert(CreateProfileActivity.this, 
												  getString(R.string.label_creating_profile_failure_title), 
												  getString(R.string.label_creating_profile_failure_body), 
												  getString(R.string.alert_ok));
						}
						
						//Google analytics
						((WalletMasterApplication) getApplication()).reportEventToGoogleAnalytics(getString(R.string.ga_event_category_profile), getString(R.string.ga_event_action_register), getString(R.string.ga_event_label_failure));
					}
				}
			});
		}
	}
	
	
	/**
	 * Sets up listeners to handle events on the text fields (e.g. loss of focus).
	 */
	private void setTextFieldsListeners() {
		Log.v(TAG, "setTextFieldsListeners()");
		
		create_profile_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createProfileClick();
			}
		});
		
		//Verify first name on loss of focus
		first_name_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					checkFirstName();
				}
			}
		});
		
		//Verify last name on loss of focus
		last_name_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					checkLastName();
				}
			}
		});
		
		//Verify email on loss of focus
		email_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					checkEmail();
				}
			}
		});
		
		//Verify phone on loss of focus
		phone_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					checkPhone();
				}
			}
		});
		//With automatic formatting
		phone_editText.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				super.afterTextChanged(s);
				checkPhone();
			}
		});
		
		//Verify password on loss of focus
		password_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					checkPassword();
				}
			}
		});
		
		//Verify password on text change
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
		
		
		//Verify passwords match on text change
		confirm_password_editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				checkPasswordsMatch();
			}
		});
	}
	
	
	/**
	 * Checks if the first name is valid (not empty), sets its flag and fires 
	 * enableSubmitIfFormSatisfied().
	 * 
	 * @return Boolean whether or not first name is valid
	 */
	private boolean checkFirstName() {
		firstNameValid = !InputValidationService.isEmptyText(first_name_editText.getText().toString());
		if (!firstNameValid) {
			first_name_editText.setError(getString(R.string.err_first_name_not_empty));
		}
		
		enableSubmitIfFormSatisfied();
		
		return firstNameValid;
	}
	

	/**
	 * Checks if the last name is valid (not empty), sets its flag and fires 
	 * enableSubmitIfFormSatisfied().
	 * 
	 * @return Boolean whether or not last name is valid
	 */
	private boolean checkLastName() {
		lastNameValid = !InputValidationService.isEmptyText(last_name_editText.getText().toString());
		if (!lastNameValid) {
			last_name_editText.setError(getString(R.string.err_last_name_not_empty));
		}
		
		enableSubmitIfFormSatisfied();
		
		return lastNameValid;
	}
	
	
	/**
	 * Checks if the email is valid (valid format), sets its flag and fires 
	 * enableSubmitIfFormSatisfied().
	 * 
	 * @return Boolean whether or not email is valid
	 */
	private boolean checkEmail() {
		emailValid = InputValidationService.isValidEmail(email_editText.getText().toString());
		if (!emailValid) {
			email_editText.setError(getString(R.string.err_invalid_email));
		}
		
		enableSubmitIfFormSatisfied();
		
		return emailValid;
	}
	
	
	/**
	 * Checks if the phone is valid (valid format), sets its flag and fires 
	 * enableSubmitIfFormSatisfied().
	 * 
	 * @return Boolean whether or not phone is valid
	 */
	private boolean checkPhone() {
		phoneValid = InputValidationService.isValidPhone(phone_editText.getText().toString());
		if (!phoneValid) {
			phone_editText.setError(getString(R.string.err_invalid_phone));
		}
		
		enableSubmitIfFormSatisfied();

		return phoneValid;
	}
	
	
	/**
	 * Checks if the password is valid (valid length), sets its flag, enables or 
	 * disables the confirm field and fires enableSubmitIfFormSatisfied().
	 * 
	 * @return Boolean whether or not password is valid
	 */
	private boolean checkPassword() {
		passwordValid = InputValidationService.isValidPassword(password_editText.getText().toString());
		if (!passwordValid) {
			password_editText.setError(getString(R.string.err_password_length));
		}

		// The confirm field is usable only while the password is valid. It turns on and off as the
		// length crosses the limit, because this check runs on every keystroke.
		enableConfirmPassword(passwordValid);
		enableSubmitIfFormSatisfied();
		
		return passwordValid;
	}
	
	
	/**
	 * Checks if both passwords are the same, sets its flag and fires 
	 * enableSubmitIfFormSatisfied().
	 * 
	 * @return Boolean whether or not passwords are the same
	 */
	private boolean checkPasswordsMatch() {
		passwordsMatch = InputValidationService.passwordsMatch(password_editText.getText().toString(), confirm_password_editText.getText().toString());
		if (!passwordsMatch) {
			confirm_password_editText.setError(getString(R.string.err_passwords_dont_match));
			Log.e(TAG, "Passwords don't match");
		} else {
			Log.v(TAG, "Passwords match()");
		}
		
		enableSubmitIfFormSatisfied();
		
		return passwordsMatch;
	}
	
	
	/**
	 * Checks all fields to make sure each are in valid state.
	 * 
	 * @return Boolean
	 */
	private boolean checkAllFields() {
		// The && short-circuits, so checking stops at the first invalid field. Only that field
		// gets its error message, and later flags keep their previous values. The order matters
		// because checkPassword runs before checkPasswordsMatch.
		return (checkFirstName() && checkLastName() && checkEmail() && checkPhone() && checkPassword() && checkPasswordsMatch());
	}
	
	
	
	/**
	 * Checks if all the fields are valid.
	 * 
	 * @return Boolean whether or not the form can be submitted
	 */
	private boolean checkFormSatisfaction() {
		// Only the stored flags are read here. Nothing is revalidated, so a field that has never
		// been checked counts as invalid.
		boolean formSatisfied = true;
		
		if (!firstNameValid || 
			!lastNameValid || 
			!emailValid || 
			!phoneValid || 
			!passwordValid ||
			!passwordsMatch) {
			formSatisfied = false;
		}
		
		if (formSatisfied) Log.i(TAG, "Ready to submit form");
		
		return formSatisfied;
	}
	
	/**
	 * The button's enabled state is recomputed from the six flags after every single check, so it
	 * always reflects the last recorded state of each field.
	 */
	private void enableSubmitIfFormSatisfied() {
		create_profile_button.setEnabled(checkFormSatisfaction());
	}
	
	private void enableConfirmPassword(boolean enable) {
		confirm_password_editText.setEnabled(enable);
	}
	

	private void buildAgreementText(TextView textView) {
		Log.v(TAG, "setAgreementTextSpannable(...)");
		
		String baseUrl = HaloMobileLib.getLib().getBaseUrl();
		String termsLink = baseUrl + "/profiles/terms";
		String policyLink = baseUrl + "/profiles/policy";
		
		// The four parts are joined with single spaces; the span offsets below depend on those
		// spaces. Part 2 is the terms link and part 4 the policy link.
		SpannableStringBuilder agreementText = new SpannableStringBuilder(getString(R.string.info_agreement_part1) + " " + 
				getString(R.string.info_agreement_part2) + " " + getString(R.string.info_agreement_part3) + " " + getString(R.string.info_agreement_part4));
		int termsStart = getString(R.string.info_agreement_part1).length() + 1;
		int termsEnd = termsStart + getString(R.string.info_agreement_part2).length();
		int policyStart = termsEnd + getString(R.string.info_agreement_part3).length() + 2;

		//Make links clickable
		agreementText.setSpan(new MyURLSpan(termsLink, SystemUtil.WEB_VIEW_TC), 
							  termsStart, 
							  termsEnd, 
							  Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		// The policy link stops before part 4's closing full stop.
		agreementText.setSpan(new MyURLSpan(policyLink, SystemUtil.WEB_VIEW_POLICY), 
							  policyStart, 
							  agreementText.length() - 1, 
							  Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			
		//Set on view
		textView.setText(agreementText, TextView.BufferType.SPANNABLE);
		// LinkMovementMethod is needed for clicks on the spans to reach MyURLSpan.onClick.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	
	//A clickable span that opens in WebView
	private class MyURLSpan extends URLSpan
	{
		String url;
		int webViewType;

		public MyURLSpan(String url, int webViewType)
		{
			super(url);
			this.url = url;
			this.webViewType = webViewType;
		}

		@Override
		public void onClick(View widget) {
			Intent intent = new Intent(CreateProfileActivity.this, GenericWebViewActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("webViewType", webViewType);
			startActivity(intent);
			// Called right after startActivity so the fade applies to this transition.
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

}
