/*
 * Change-password form in which each field unlocks the next. A valid current password enables the
 * new-password field, a valid new password enables confirmation, and submit is enabled only when
 * currentPasswordValid, newPasswordValid and passwordsMatch are all true. Text watchers and
 * focus-loss listeners rerun the checks, and each check updates its flag and then recomputes the
 * submit button. Submitting sends the new password to the profile service. On failure the callback
 * shows an alert and rechecks authentication; on success it stores the new password, shows a toast
 * and finishes with RESULT_OK.
 */
package com.brideza.walletmaster.activities.profile;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.Password;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.InputValidationService;
import com.brideza.walletmaster.service.ProfileService;
import com.brideza.walletmaster.service.UiService;
import com.brideza.walletmaster.utils.DialogUtils;
import com.brideza.walletmaster.utils.Fonts;
import com.brideza.walletmaster.utils.WalletMasterApplication;

public class ChangePasswordActivity extends Activity {

	private final String TAG = getClass().getName();
	
	/**
	 * All three flags start false and are changed only by the check methods.
	 */
	private boolean currentPasswordValid = false;
	private boolean newPasswordValid = false;
	private boolean passwordsMatch = false;
	
	Typeface typeface_normal;
	Typeface typeface_semi_bold;
	EditText current_password_editText;
	EditText new_password_editText;
	EditText confirm_password_editText;
	Button submit_button;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		UiService.applyApplicationTheme(this, R.style.DarkTheme, R.style.LightTheme);
		setContentView(R.layout.profile_change_password_activity);
		setUpScreenContents();
	}
	
	@Override
	protected void onResume() {
		Log.v(TAG, "onResume()");
		super.onResume();
		((WalletMasterApplication) getApplication()).reportScreenToGoogleAnalytics(getString(R.string.ga_screen_change_password));
	}
	
	@Override
	protected void onPause() {
		Log.v(TAG, "onPause()");
		super.onPause();
	}


	private void setUpScreenContents() {
		typeface_normal = Fonts.getTypeface(Fonts.Weight.NORMAL, false);
		typeface_semi_bold = Fonts.getTypeface(Fonts.Weight.SEMI_BOLD, false);
		
		UiService.applyThemeBackgroundToElement(findViewById(R.id.linearLayout_titlebar));
		
		TextView textView_nav_title = (TextView)findViewById(R.id.textView_nav_title);
		textView_nav_title.setTypeface(typeface_normal);
		UiService.applyTextThemeToTextView(textView_nav_title);
		
		UiService.applyThemeBackgroundToElement(findViewById(R.id.relativeLayout_navTitle));
		
		current_password_editText = (EditText)findViewById(R.id.current_password_editText);
		current_password_editText.setTypeface(typeface_normal);
		
		new_password_editText = (EditText)findViewById(R.id.new_password_editText);
		new_password_editText.setTypeface(typeface_normal);
		// New and confirm fields and the submit button start disabled until the checks enable
		// them.
		new_password_editText.setEnabled(false);
		confirm_password_editText = (EditText)findViewById(R.id.confirm_password_editText);
		confirm_password_editText.setTypeface(typeface_normal);
		confirm_password_editText.setEnabled(false);
		
		submit_button = (Button)findViewById(R.id.submit_button);
		submit_button.setTypeface(typeface_normal);
		submit_button.setEnabled(false);
		
		setTextFieldsListeners();
	}
	
	private void setTextFieldsListeners() {
		Log.v(TAG, "setTextFieldsListeners()");
		
		// Checks run on focus loss as well as after each edit.
		current_password_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					checkCurrentPassword();
				}
			}
		});
		current_password_editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				checkCurrentPassword();
			}
		});
		
		new_password_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					checkPassword();
				}
			}
		});
		new_password_editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				checkPassword();
			}
		});

		// The match is checked when the confirm text changes, and again by checkPassword; there is
		// no focus listener here.
		confirm_password_editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				checkPasswordsMatch();
			}
		});
		
		submit_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitClick();				
			}	
		});
	}
	
	/**
	 * If the current password becomes invalid, the new-password field is disabled but
	 * newPasswordValid keeps its value; submit still turns off because currentPasswordValid is
	 * false.
	 */
	private boolean checkCurrentPassword() {
		currentPasswordValid = InputValidationService.isCurrentPasswordValid(current_password_editText.getText().toString());
		enableNewPassword(currentPasswordValid);
		enableSubmitIfFormSatisfied();
		return currentPasswordValid;
	}
	
	/**
	 * The length error shows only on failure, and the confirm field is enabled or disabled to
	 * match.
	 */
	private boolean checkPassword() {
		newPasswordValid = InputValidationService.isValidPassword(new_password_editText.getText().toString());
		if (!newPasswordValid) {
			new_password_editText.setError(getString(R.string.err_password_length));
		}
		enableConfirmPassword(newPasswordValid);
		// A changed new password must be confirmed again.
		passwordsMatch = InputValidationService.passwordsMatch(new_password_editText.getText().toString(), confirm_password_editText.getText().toString());
		enableSubmitIfFormSatisfied();
		return newPasswordValid;
	}
	
	/**
	 * A mismatch sets an error on the confirm field; submit is recomputed either way.
	 */
	private boolean checkPasswordsMatch() {
		passwordsMatch = InputValidationService.passwordsMatch(new_password_editText.getText().toString(), confirm_password_editText.getText().toString());
		if (!passwordsMatch) {
			confirm_password_editText.setError(getString(R.string.err_passwords_dont_match));
			Log.e(TAG, "Passwords don't match");
		}
		else {
			Log.v(TAG, "Passwords match()");
		}
		enableSubmitIfFormSatisfied();
		return passwordsMatch;
	}

	/**
	 * The hint is cleared while the field is disabled so no prompt appears.
	 */
	private void enableNewPassword(boolean enable) {
		new_password_editText.setEnabled(enable);
		if (enable) {
			new_password_editText.setHint(getString(R.string.hint_type_in_new_password));
		}
		else {
			new_password_editText.setHint(null);
		}
	}

	private void enableConfirmPassword(boolean enable) {
		confirm_password_editText.setEnabled(enable);
		if (enable) {
			confirm_password_editText.setHint(getString(R.string.hint_confirm_password));
		}
		else {
			confirm_password_editText.setHint(null);
		}
	}
	
	private void enableSubmitIfFormSatisfied() {
		submit_button.setEnabled(checkFormSatisfaction());
	}
	
	/**
	 * Example: valid current, valid new and a differing confirmation give true, true, false, so
	 * the method returns false and submit stays disabled.
	 */
	private boolean checkFormSatisfaction() {
		boolean satisfied = false;
		if (currentPasswordValid && newPasswordValid && passwordsMatch) {
			satisfied = true;
		}
		if (satisfied) {
			Log.i(TAG, "Ready to submit form");
		}
		return satisfied;
	}
	
	public void submitClick() {
		Log.v(TAG, "submitClick()");
		
		// Built from the field's text at click time and made final so the callback can pass it to
		// updatePassword.
		final Password newPassword = new Password(new_password_editText.getText().toString());
		
		DialogUtils.showLoadingProgressDialog(this, getString(R.string.label_changing_password));
		
		// The outcome arrives through passwordChanged, which closes the progress dialog before
		// anything else.
		HaloServices.getInstance().getProfileService().changePassword(this, newPassword, 
				new ProfileService.PartialProfileServiceDelegate() {

			@Override
			public void passwordChanged(DataError dataError) {
				DialogUtils.dismissProgressDialog();
				// A non-null DataError means the change failed, and the user is left on the form.
				if (dataError != null) {
					Log.e(TAG, "Couldn't change password: " + dataError.toString());
					DialogUtils.showAlert(ChangePasswordActivity.this, null, 
							getString(R.string.label_change_password_failure), getString(R.string.alert_ok));
					((WalletMasterApplication) getApplication()).reportEventToGoogleAnalytics(getString(R.string.ga_event_category_profile), 
							getString(R.string.ga_event_action_change_password), getString(R.string.ga_event_label_failure));
					((WalletMasterApplication) getApplication()).checkUserIsAuthenticated(ChangePasswordActivity.this);
				}
				else {
					Log.d(TAG, "Password has changed");
					// The stored password is replaced only after the service reports success.
					HaloServices.getInstance().getAuthenticationService().updatePassword(newPassword);
					String text = getString(R.string.label_change_password_success);
					Toast.makeText(ChangePasswordActivity.this, text, Toast.LENGTH_LONG).show();
					((WalletMasterApplication) getApplication()).reportEventToGoogleAnalytics(getString(R.string.ga_event_category_profile), 
							getString(R.string.ga_event_action_change_password), getString(R.string.ga_event_label_success));
					setResult(RESULT_OK);
					finish();
				}
			}

		});
	}
	
}
