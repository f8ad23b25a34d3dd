/*
 * Shows a form prefilled from the cached consumer profile so the user can edit name, email, phone
 * and address, then sends the edited profile to the profile service. onCreate builds the screen
 * and runs each field check once, so the Submit button reflects the prefilled values; text
 * watchers rerun the matching check on every edit, and each check recomputes the button state from
 * four shared validity flags. The country spinner's listener fills the state spinner and reselects
 * the stored state, and both spinner listeners record the current choice for submission. On a
 * successful update the returned profile is cached, the stored username follows a changed email,
 * and the activity finishes with RESULT_OK.
 */
package com.brideza.walletmaster.activities.profile;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.ConsumerAddress;
import com.brideza.walletmaster.domain.ConsumerProfile;
import com.brideza.walletmaster.domain.Country;
import com.brideza.walletmaster.domain.State;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.InputValidationService;
import com.brideza.walletmaster.service.ProfileService;
import com.brideza.walletmaster.service.UiService;
import com.brideza.walletmaster.ui.adapter.CountriesArrayAdapter;
import com.brideza.walletmaster.ui.adapter.StatesArrayAdapter;
import com.brideza.walletmaster.utils.DialogUtils;
import com.brideza.walletmaster.utils.Fonts;
import com.brideza.walletmaster.utils.WalletMasterApplication;

import java.util.Iterator;
import java.util.List;

public class EditProfileActivity extends Activity {

    /**
     * Log tag taken from the runtime class name, so a subclass would log under its own name.
     */
    private final String TAG = getClass().getName();

    /**
     * Loaded in setUpScreenContents and applied to the labels, inputs and Submit button.
     */
    Typeface typeface_normal, typeface_normal_italic, typeface_semi_bold;

    private EditText first_name_editText;
    private EditText last_name_editText;
    private EditText email_editText;
    private EditText phone_editText;

    private EditText address_street1_editText;
    private EditText address_street2_editText;
    private EditText address_city_editText;
    private Spinner address_country_spinner;
    private Spinner address_state_spinner;
    private EditText address_postal_code_editText;
    private Button submit_button;

    /**
     * Validity of the four required inputs, each written only by its own check method; Submit is
     * enabled only while all four are true. The address fields have no flag and never block
     * submission.
     */
    private boolean firstNameValid = false, lastNameValid = false, emailValid = false, phoneValid = false;


    /**
     * Last items chosen in the country and state spinners, written by their selection listeners
     * and read by submitClick to build the address codes.
     */
    private Country selectedCountry;
    private State selectedState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        UiService.applyApplicationTheme(this, R.style.DarkTheme, R.style.LightTheme);
        setContentView(R.layout.profile_edit_activity);
        // The checks below touch submit_button and the input fields, which exist only after
        // setUpScreenContents has looked them up.
        setUpScreenContents();
        // Each check runs once against the prefilled text, because the watchers were attached
        // after the fields were filled and so did not fire for that text.
        checkFirstName();
        checkLastName();
        checkEmail();
        checkPhone();
        enableSubmitIfFormSatisfied();
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the screen is reported again each time the user comes back to
        // it, not only on first creation.
        Log.v(TAG, "onResume()");
        super.onResume();
        // handle GA analytics
        ((WalletMasterApplication)getApplication()).reportScreenToGoogleAnalytics(getString(R.string.ga_screen_edit_profile));
    }

    private void setUpScreenContents() {
        Log.v(TAG, "setUpScreenContents()");
        // set default font
        typeface_normal = Fonts.getTypeface(Fonts.Weight.NORMAL, false);
        typeface_semi_bold = Fonts.getTypeface(Fonts.Weight.SEMI_BOLD, false);
        typeface_normal_italic = Fonts.getTypeface(Fonts.Weight.NORMAL, true);
        // set screen title bar
        UiService.applyThemeBackgroundToElement(findViewById(R.id.linearLayout_titlebar));
        TextView textView_nav_title = (TextView) findViewById(R.id.textView_nav_title);
        textView_nav_title.setTypeface(typeface_normal);
        UiService.applyTextThemeToTextView(textView_nav_title);
        UiService.applyThemeBackgroundToElement(findViewById(R.id.relativeLayout_navTitle));
        // get cached profile
        ConsumerProfile profile = HaloServices.getInstance().getPreferencesService().getProfile();
        // set up page inputs
        TextView info_required_fields = (TextView)findViewById(R.id.info_required_fields);
        info_required_fields.setTypeface(typeface_normal_italic);
        // fill in inputs with current profile
        first_name_editText = (EditText) findViewById(R.id.first_name_editText);
        first_name_editText.setTypeface(typeface_normal);
        // The text is set before setTextFieldsListeners attaches the watchers, so filling the
        // fields does not trigger validation here; onCreate validates afterwards.
        first_name_editText.setText(profile.getFirstName());
        last_name_editText = (EditText) findViewById(R.id.last_name_editText);
        last_name_editText.setTypeface(typeface_normal);
        last_name_editText.setText(profile.getLastName());
        email_editText = (EditText) findViewById(R.id.email_editText);
        email_editText.setTypeface(typeface_normal);
        email_editText.setText(profile.getEmailAddress());
        phone_editText = (EditText) findViewById(R.id.phone_editText);
        phone_editText.setTypeface(typeface_normal);
        phone_editText.setText(profile.getPhoneNumber());
        // set up address inputs
        ConsumerAddress address = HaloServices.getInstance().getPreferencesService().getProfile().getAddress();
        // A profile without an address starts with empty address fields.
        if (address == null) {
            address = new ConsumerAddress();
        }
        // Each Country carries its own state list, which the country listener later passes to the
        // state spinner.
        List<Country> countries = HaloServices.getInstance().getApplicationSettingsService().getSupportedCountries();

        TextView address_textView = (TextView)findViewById(R.id.address_textView);
        address_textView.setTypeface(typeface_normal);
        address_street1_editText = (EditText)findViewById(R.id.address_street1_editText);
        address_street1_editText.setTypeface(typeface_normal);
        address_street1_editText.setText(address.getStreetLine1());
        address_street2_editText = (EditText)findViewById(R.id.address_street2_editText);
        address_street2_editText.setTypeface(typeface_normal);
        address_street2_editText.setText(address.getStreetLine2());
        address_city_editText = (EditText)findViewById(R.id.address_city_editText);
        address_city_editText.setTypeface(typeface_normal);
        address_city_editText.setText(address.getCity());
        address_country_spinner = (Spinner)findViewById(R.id.address_country_spinner);
        populateCountrySpinner(address_country_spinner, countries);
        // Falls back to index 0 when the stored address has no country or its code matches no
        // supported country.
        int selectedCountryIndex = getSelectedCountryIndex(countries, address);
        // The selection listener is attached later in setTextFieldsListeners; the state spinner is
        // filled by that listener, not here.
        address_country_spinner.setSelection(selectedCountryIndex);
        address_state_spinner = (Spinner)findViewById(R.id.address_state_spinner);
        address_postal_code_editText = (EditText)findViewById(R.id.address_postal_code_editText);
        address_postal_code_editText.setTypeface(typeface_normal);
        address_postal_code_editText.setText(address.getPostalCode());
        //state will be set once the country is selected,
        //as it depends on what country is the account address in
        // set submit button
        submit_button = (Button) findViewById(R.id.submit_button);
        submit_button.setTypeface(typeface_normal);
        // Starts disabled; onCreate enables it only after all four checks pass on the prefilled
        // values.
        submit_button.setEnabled(false);
        // set listeners to various objects of this screen
        setTextFieldsListeners();
    }

    /**
     * Returns the position of the first supported country whose code equals the address's country
     * code, or 0 when the address or its country is null or nothing matches. For example, with
     * countries coded X, Y, Z and an address country of Y, the loop stops at Y and returns 1; with
     * an address country of Q it returns 0, so the first list entry is preselected.
     */
    private int getSelectedCountryIndex(List<Country> countries, ConsumerAddress address){
        int selectedCountryIndex = 0;
        if(address != null && address.getCountry() != null) {
            for(Country country : countries) {
                if(country.getCode() != null && country.getCode().equals(address.getCountry())) {
                    selectedCountryIndex = countries.indexOf(country);
                    break;
                }
            }
        }
        return selectedCountryIndex;
    }


    /**
     * Same lookup as getSelectedCountryIndex, run over one country's states and matching on state
     * code, with 0 as the fallback when nothing matches.
     */
    private int getSelectedStateIndex(List<State> states, ConsumerAddress address){
        int selectedStateIndex = 0;
        if(address != null && address.getState() != null) {
            for(State state : states) {
                if(state.getCode() != null && state.getCode().equals(address.getState())) {
                    selectedStateIndex = states.indexOf(state);
                    break;
                }
            }
        }
        return selectedStateIndex;
    }


    /**
     * Populate country spinner with list of supported countries
     * @param country_spinner spinner to fill
     * @param countriesArrayList supported countries
     */
    private void populateCountrySpinner(Spinner country_spinner, List<Country> countriesArrayList) {
        Log.v(TAG, "populateCountrySpinner(...)");
        //TODO do this in a background thread?
        CountriesArrayAdapter dataAdapter = new CountriesArrayAdapter(this, R.layout.tenders_spinner, countriesArrayList);
        // The closed spinner draws items with tenders_spinner while the open list uses the
        // platform dropdown item layout.
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        country_spinner.setAdapter(dataAdapter);
    }


    /**
     * Populate state spinner with list of states for the selected country
     * @param state_spinner spinner to fill
     * @param statesArrayList states of the selected country
     */
    private void populateStateSpinner(Spinner state_spinner, List<State> statesArrayList) {
        Log.v(TAG, "populateStateSpinner(...)");
        //TODO do this in a background thread?
        StatesArrayAdapter dataAdapter = new StatesArrayAdapter(this, R.layout.tenders_spinner, statesArrayList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Setting a new adapter replaces the previous country's states, so the spinner lists only
        // the states of the country chosen last.
        state_spinner.setAdapter(dataAdapter);
    }

    private void setTextFieldsListeners() {
        Log.v(TAG, "setTextFieldsListeners()");

        // Each text watcher reruns its field's check after every edit, which in turn refreshes the
        // Submit button.
        first_name_editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after){ }
            public void onTextChanged(CharSequence s, int start, int before, int count){ }
            public void afterTextChanged(Editable s) {
                checkFirstName();
            }
        });

        last_name_editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after){ }
            public void onTextChanged(CharSequence s, int start, int before, int count){ }
            public void afterTextChanged(Editable s) {
                checkLastName();
            }
        });

        email_editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after){ }
            public void onTextChanged(CharSequence s, int start, int before, int count){ }
            public void afterTextChanged(Editable s) {
                checkEmail();
            }
        });

        // The platform phone formatter serves as the watcher; calling super first lets it handle
        // the change, so checkPhone reads the text after formatting.
        phone_editText.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                checkPhone();
            }
        });

        submit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitClick();
            }
        });

        address_country_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                       long id) {
                // Records the choice for submitClick, then rebuilds the state spinner from this
                // country's own state list.
                selectedCountry = (Country) parent.getItemAtPosition(pos);
                Log.d(TAG,"onItemSelected: " + selectedCountry.getName());
                populateStateSpinner(address_state_spinner, selectedCountry.getStates());
                // The stored profile's address is read again on each country change, so the stored
                // state is preselected only if its code exists in the new country's list;
                // otherwise index 0 is chosen. For example, with stored state S under country X,
                // picking country Y whose list lacks S selects Y's first state.
                address_state_spinner.setSelection(getSelectedStateIndex(selectedCountry.getStates(), HaloServices.getInstance().getPreferencesService().getProfile().getAddress()));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        address_state_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                       long id) {
                // Records the chosen state, whose code submitClick puts into the address.
                selectedState = (State) parent.getItemAtPosition(pos);
                Log.d(TAG,"onItemSelected: " + selectedState.getName());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    private void enableSubmitIfFormSatisfied() {
        // Every check method calls this, so the button always follows the combined value of the
        // four flags.
        submit_button.setEnabled(checkFormSatisfaction());
    }

    /**
     * Checks if all inputs are valid
     * @return true if the form can be submitted
     */
    private boolean checkFormSatisfaction() {
        boolean formSatisfied = false;
        // Only the four validity flags are consulted; the address fields and spinner choices play
        // no part in enabling Submit.
        if(firstNameValid && lastNameValid && emailValid && phoneValid) {
            formSatisfied = true;
        }
        if(formSatisfied) {
            Log.i(TAG, "Ready to submit form");
        }
        return formSatisfied;
    }

    /**
     * Submits Profile form values to HALO for updating the profile
     */
    public void submitClick() {
        Log.v(TAG, "submitClick()");

        // get address
        ConsumerAddress address = new ConsumerAddress();
        // Empty optional address fields are sent as null rather than as empty strings; text made
        // only of spaces has a length above zero and is sent unchanged.
        address.setStreetLine1(address_street1_editText.getText().length()>0?address_street1_editText.getText().toString():null);
        address.setStreetLine2(address_street2_editText.getText().length()>0?address_street2_editText.getText().toString():null);
        address.setCity(address_city_editText.getText().length()>0?address_city_editText.getText().toString():null);
        address.setPostalCode(address_postal_code_editText.getText().length()>0?address_postal_code_editText.getText().toString():null);
        // State and country codes come from the last spinner selections, not from the stored
        // address.
        address.setState(selectedState.getCode());
        address.setCountry(selectedCountry.getCode());

        // create a ConsumerProfile object to update
        ConsumerProfile editedProfile = new ConsumerProfile();
        // Name, email and phone are sent exactly as typed; the checks have already required them
        // to pass before Submit could be enabled.
        editedProfile.setFirstName(first_name_editText.getText().toString());
        editedProfile.setLastName(last_name_editText.getText().toString());
        editedProfile.setEmailAddress(email_editText.getText().toString());
        editedProfile.setPhoneNumber(phone_editText.getText().toString());
        editedProfile.setAddress(address);
        // tell the user that updating the profile is underway
        DialogUtils.showLoadingProgressDialog(this, getString(R.string.label_submitting_changes));
        // The request is handed to the profile service with this activity as context; the result
        // arrives through the delegate below.
        HaloServices.getInstance().getProfileService().updateProfile(this,
                editedProfile, new ProfileService.PartialProfileServiceDelegate() {
                    @Override
                    public void updatedProfile(ConsumerProfile profile, DataError error) {
                        // Dismissed before either branch runs, so the loading dialog closes on
                        // both success and failure.
                        DialogUtils.dismissProgressDialog();
                        // Success requires both a returned profile and no error; any other
                        // combination takes the failure branch.
                        if (profile != null && error == null) {
                            // profile has been updated
                            Log.d(TAG, "Profile updated: " + profile);
                            // store in preferences
                            HaloServices.getInstance().getPreferencesService().setProfile(profile);
                            // if the username (email) was updated, also update the stored username
                            if (!HaloServices.getInstance().getPreferencesService().getUser().getUsername().equals(profile.getEmailAddress())) {
                                // The comparison uses the email in the profile returned by the
                                // service, not the text typed into the field.
                                HaloServices.getInstance().getAuthenticationService().updateUsername(profile.getEmailAddress());
                            }
                            // show success message as Toast
                            CharSequence text = getString(R.string.label_update_profile_success);
                            Toast toast = Toast.makeText(EditProfileActivity.this, text, Toast.LENGTH_LONG);
                            toast.show();

                            // handle GA analytics
                            ((WalletMasterApplication)getApplication()).reportEventToGoogleAnalytics(getString(R.string.ga_event_category_profile),
                                    getString(R.string.ga_event_action_update), (getString(R.string.ga_event_label_success)));
                            // exit screen
                            setResult(EditProfileActivity.RESULT_OK);
                            // Setting RESULT_OK before finishing lets the calling activity tell a
                            // saved edit from one that was left without saving.
                            finish();

                        } else {
                            // error updating profile
                            // check authentication and log out if needed
                            ((WalletMasterApplication)getApplication()).checkUserIsAuthenticated(EditProfileActivity.this);
                            Log.e(TAG, "Couldn't update profile: " + error.toString());
                            // show failure alert
                            if(error.getStatusCode() != null && error.getStatusCode() == 409) {
                                // Status 409 is the HTTP conflict code; here it produces the
                                // already-exists alert, and the email field gets focus and an
                                // error so the user can change it.
                                DialogUtils.showAlert(EditProfileActivity.this, getString(R.string.label_updating_profile_failure_title),
                                        getString(R.string.label_creating_profile_already_exists), getString(R.string.alert_ok));
                                email_editText.requestFocus();
                                email_editText.setError(getString(R.string.err_email_already_exists));
                            } else {
                                // Any other status, or no status at all, gets the generic failure
                                // alert.
                                DialogUtils.showAlert(EditProfileActivity.this, getString(R.string.label_updating_profile_failure_title),
                                        getString(R.string.label_creating_profile_failure_body), getString(R.string.alert_ok));
                            }
                            // handle GA analytics
                            ((WalletMasterApplication)getApplication()).reportEventToGoogleAnalytics(getString(R.string.ga_event_category_profile),
                                    getString(R.string.ga_event_action_update), getString(R.string.ga_event_label_failure));
                        }
                    }
                });

    }

    /**
     * An empty first name fails; the error message is set only on failure, while the button state
     * is recomputed either way.
     */
    private boolean checkFirstName() {
        firstNameValid = !InputValidationService.isEmptyText(first_name_editText.getText().toString());
        if(!firstNameValid) {
            first_name_editText.setError(getString(R.string.err_first_name_not_empty));
        }
        enableSubmitIfFormSatisfied();
        return firstNameValid;
    }

    /**
     * Same pattern as checkFirstName, applied to the last name field and its own flag.
     */
    private boolean checkLastName() {
        lastNameValid = !InputValidationService.isEmptyText(last_name_editText.getText().toString());
        if(!lastNameValid) {
            last_name_editText.setError(getString(R.string.err_last_name_not_empty));
        }
        enableSubmitIfFormSatisfied();
        return lastNameValid;
    }

    /**
     * Email validity comes from InputValidationService.isValidEmail; a failure keeps Submit
     * disabled because emailValid feeds checkFormSatisfaction.
     */
    private boolean checkEmail() {
        emailValid = InputValidationService.isValidEmail(email_editText.getText().toString());
        if(!emailValid) {
            email_editText.setError(getString(R.string.err_invalid_email));
        }
        enableSubmitIfFormSatisfied();
        return emailValid;
    }

    /**
     * Called from the formatting watcher after its own handling, so isValidPhone sees the
     * formatted phone text.
     */
    private boolean checkPhone() {
        phoneValid = InputValidationService.isValidPhone(phone_editText.getText().toString());
        if(!phoneValid) {
            phone_editText.setError(getString(R.string.err_invalid_phone));
        }
        enableSubmitIfFormSatisfied();
        return phoneValid;
    }
}
