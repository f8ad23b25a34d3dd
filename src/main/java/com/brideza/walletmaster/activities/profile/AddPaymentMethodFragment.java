/*
 * Presents a form for registering a new payment card or confirming an existing one, and sends it
 * to the payment method service. onCreateView reads the fragment arguments: the tender filter, the
 * store, the action and an optional JSON-encoded existing payment method. It then builds the form
 * hidden and fetches tenders asynchronously, showing the form once they arrive. Spinner selections
 * and text watchers update shared validity flags, and every check ends by recomputing whether
 * Submit is enabled; gift cards need only a card number and a friendly name. Submit sends an add
 * or an update request, and on success the returned encrypted data is stored through the digital
 * wallet service and the host activity, which must implement OnCardRegisteredListener, is
 * notified.
 */
package com.brideza.walletmaster.activities.profile;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brideza.walletmaster.R;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.Month;
import com.brideza.walletmaster.domain.PaymentMethod;
import com.brideza.walletmaster.domain.PaymentMethodData;
import com.brideza.walletmaster.domain.Tender;
import com.brideza.walletmaster.domain.Year;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.InputValidationService;
import com.brideza.walletmaster.service.PaymentMethodService;
import com.brideza.walletmaster.ui.adapter.MonthsArrayAdapter;
import com.brideza.walletmaster.ui.adapter.TendersArrayAdapter;
import com.brideza.walletmaster.ui.adapter.YearsArrayAdapter;
import com.brideza.walletmaster.utils.DialogUtils;
import com.brideza.walletmaster.utils.Fonts;
import com.brideza.walletmaster.utils.WalletMasterApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Form state lives in fields shared between the lifecycle methods, the anonymous listeners and the
 * service callbacks, so every view field must be bound in setUpScreenContents before any listener
 * or callback can run.
 */
public class AddPaymentMethodFragment extends Fragment {

    private final String TAG = getClass().getName();

    /**
     * Host activity, cast in onAttach; it is called only after a successful add or update response
     * that carried data.
     */
    private OnCardRegisteredListener onCardRegisteredListener;
    private ScrollView main_scrollview;
    private LinearLayout credit_card_layout;
    private LinearLayout tenders_linear_layout;
    private TextView input_instructions_textview;
    private Spinner tendersSpinner;
    private EditText card_number_edit_text;
    private EditText security_code_edit_text;
    private EditText name_on_card_edit_text;
    private EditText friendly_name_edit_text;
    private Spinner months_spinner;
    private Spinner years_spinner;
    private Button submit_button;

    /**
     * Current spinner choices. selectedTender stays null until tenders load, which keeps Submit
     * disabled. selectedMonth and selectedYear stay null until their spinners report a selection,
     * which keeps the expiration check false.
     */
    private Tender selectedTender;
    private Month selectedMonth;
    private Year selectedYear;

    /**
     * Copied from the fragment arguments in onCreateView; with no arguments bundle these keep
     * their Java defaults of 0, null, 0 and null.
     */
    private int TENDER_TYPE;
    /**
     * Null means no store filter; an argument of 0 is turned into null before it reaches
     * getTenders.
     */
    private Long STORE_ID;
    private int PAYMENT_METHOD_ACTION;
    /**
     * Existing card decoded from PAYMENT_METHOD_JSON. The confirm text, the tender filter, the
     * fixed friendly name and the update request all require it to be non-null.
     */
    private PaymentMethod PAYMENT_METHOD;

    /**
     * Written by the check methods and read together by checkFormSatisfaction. They keep their
     * last value when the tender changes, so a field validated earlier still counts after
     * switching between gift card and credit card.
     */
    private boolean isCardNumberValid = false;
    private boolean isSecurityCodeValid = false;
    private boolean isNameOnCardValid = false;
    private boolean isExpDateValid = false;
    private boolean isFriendlyNameValid = false;
    /**
     * True until the card number is first validated, either by typing more than four characters or
     * by leaving the field; until then, short input is not flagged as an error.
     */
    private boolean cardNumberFirstCheck = true;

    /**
     * Implemented by the host activity; onCardRegistered runs after a successful add or update
     * response has been stored.
     */
    public interface OnCardRegisteredListener {
        void onCardRegistered();
    }

    /**
     * Fails immediately with a descriptive message when the host activity cannot receive the
     * registration callback, instead of failing later inside a submit response.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            onCardRegisteredListener = (OnCardRegisteredListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCardRegisteredListener");
        }
    }

    /**
     * Arguments are read before inflating because setUpScreenContents and getTenders both depend
     * on PAYMENT_METHOD_ACTION, PAYMENT_METHOD, TENDER_TYPE and STORE_ID.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView(...)");

        // Get fragment arguments
        Bundle bundle = getArguments();
        if (bundle != null) {

            TENDER_TYPE = bundle.getInt("TENDER_TYPE", Tender.TENDER_ALL);
            Log.d(TAG, "TENDER_TYPE: " + TENDER_TYPE);

            STORE_ID = bundle.getLong("STORE_ID", 0L);
            // getLong returns the default 0 when the key is absent, so 0 is treated as no store
            // and passed on as null.
            if (STORE_ID.longValue() == 0L) {
                STORE_ID = null;
            }
            Log.d(TAG, "STORE_ID: " + STORE_ID);

            PAYMENT_METHOD_ACTION = bundle.getInt("PAYMENT_METHOD_ACTION", PaymentMethod.ADD);
            Log.d(TAG, "PAYMENT_METHOD_ACTION: " + PAYMENT_METHOD_ACTION);

            Gson gson = new GsonBuilder().create();
            // Gson returns null for a null JSON string, so a missing PAYMENT_METHOD_JSON leaves
            // PAYMENT_METHOD null and every confirm-only path is skipped.
            PAYMENT_METHOD = gson.fromJson(bundle.getString("PAYMENT_METHOD_JSON"), PaymentMethod.class);
            Log.d(TAG, "PAYMENT_METHOD: " + PAYMENT_METHOD);
        }

        // Views are inflated and bound before getTenders runs, because its callback shows the
        // scroll view and fills the tender spinner.
        View view = inflater.inflate(R.layout.payment_method_add_fragment, container, false);
        setUpScreenContents(view);
        getTenders();

        // Only the add and confirm actions report a screen view; any other action value reports
        // none.
        if (PAYMENT_METHOD_ACTION == PaymentMethod.ADD) {
            WalletMasterApplication app = (WalletMasterApplication) getActivity().getApplication();
            app.reportScreenToGoogleAnalytics(getString(R.string.ga_screen_register_card));
        }

        if (PAYMENT_METHOD_ACTION == PaymentMethod.CONFIRM) {
            WalletMasterApplication app = (WalletMasterApplication) getActivity().getApplication();
            app.reportScreenToGoogleAnalytics(getString(R.string.ga_screen_confirm_card));
        }

        return view;
    }

    /**
     * Sets up screen contents and style according to input fields
     */
    private void setUpScreenContents(View view) {
        Typeface typeface_normal = Fonts.getTypeface(Fonts.Weight.NORMAL, false);
        Typeface typeface_normal_italic = Fonts.getTypeface(Fonts.Weight.NORMAL, true);

        // Scroll view
        main_scrollview = (ScrollView) view.findViewById(R.id.main_scrollview);
        // Kept hidden until getTenders receives a non-empty list, so an unusable empty form is
        // never shown.
        main_scrollview.setVisibility(View.GONE);

        if (PAYMENT_METHOD_ACTION == PaymentMethod.CONFIRM && PAYMENT_METHOD != null) {
            // Won't show confirm payment info if PAYMENT_METHOD is null
            TextView confirm_payment_textView = (TextView) view.findViewById(R.id.confirm_payment_textView);
            confirm_payment_textView.setTypeface(typeface_normal_italic);
            confirm_payment_textView.setText(generateConfirmPaymentText(PAYMENT_METHOD));
            confirm_payment_textView.setVisibility(View.VISIBLE);
        }

        tenders_linear_layout = (LinearLayout) view.findViewById(R.id.tenders_linear_layout);

        // Tender info
        input_instructions_textview = (TextView) view.findViewById(R.id.input_instructions_textview);
        input_instructions_textview.setTypeface(typeface_normal_italic);

        // Tender spinner
        tendersSpinner = (Spinner) view.findViewById(R.id.tenders_spinner);

        // Credit card number edit text
        card_number_edit_text = (EditText) view.findViewById(R.id.card_number_edit_text);
        card_number_edit_text.setTypeface(typeface_normal);

        // Security code edit text
        security_code_edit_text = (EditText) view.findViewById(R.id.security_code_edit_text);
        security_code_edit_text.setTypeface(typeface_normal);

        // Credit card layout
        credit_card_layout = (LinearLayout) view.findViewById(R.id.credit_card_layout);
        // The credit card fields appear only after checkTenderType sees a tender that is not a
        // gift card.
        credit_card_layout.setVisibility(View.GONE);

        // Name on card edit text
        name_on_card_edit_text = (EditText) view.findViewById(R.id.name_on_card_edit_text);
        name_on_card_edit_text.setTypeface(typeface_normal);

        // Friendly name edit text
        friendly_name_edit_text = (EditText) view.findViewById(R.id.friendly_name_edit_text);
        friendly_name_edit_text.setTypeface(typeface_normal);

        // Credit card expiration date
        TextView exp_date_text_view = (TextView) view.findViewById(R.id.exp_date_text_view);
        exp_date_text_view.setTypeface(typeface_normal);

        // Month spinner
        months_spinner = (Spinner) view.findViewById(R.id.months_spinner);
        // Month and year lists come from the application settings, not from the tender response,
        // so these spinners are filled before the tenders arrive.
        populateMonthsSpinner(months_spinner, HaloServices.getInstance().getApplicationSettingsService().getMonths());

        // Year spinner
        years_spinner = (Spinner) view.findViewById(R.id.years_spinner);
        populateYearsSpinner(years_spinner, HaloServices.getInstance().getApplicationSettingsService().getYears());

        // Submit button
        submit_button = (Button) view.findViewById(R.id.submit_button);
        submit_button.setTypeface(typeface_normal);

        // Listeners are attached only after every view is bound, because they touch each other's
        // fields. The call after them disables Submit, since no tender is selected yet.
        setListeners();
        enableSubmitIfFormSatisfied();
    }

    /**
     * Returns a formatted string describing user's payment information
     */
    private String generateConfirmPaymentText(PaymentMethod paymentMethod) {
        // Example: friendly name Groceries and last four 1234 produce the first message, then
        // 'Groceries', the second message, then '1234' followed by a period.
        return getString(R.string.message_confirm_payment_1) + " '" + paymentMethod.getFriendlyName() + "' " + getString(R.string.message_confirm_payment_2) + " '" + paymentMethod.getLastFour() + "'.";
    }

    /**
     * Wires the tender, month and year spinners, the Submit button, and a text watcher plus a
     * focus listener on each of the four text fields. Each watcher and focus listener calls a
     * check method that stores its flag and refreshes Submit, and puts an error on the field when
     * the check fails.
     */
    private void setListeners() {
        tendersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Selecting a tender does not refresh Submit directly. Setting the friendly name
                // text below fires that field's watcher, which runs checkFriendlyName and so
                // re-evaluates the form for the new tender.
                selectedTender = (Tender) parent.getItemAtPosition(pos);
                Log.d(TAG, "onItemSelected selectedTender: " + selectedTender.getId() + " " + String.valueOf(selectedTender));
                showInputInstructions();
                checkTenderType(selectedTender);
                // When confirming an existing card, its stored friendly name replaces the
                // generated one on every tender selection.
                if(PAYMENT_METHOD_ACTION == PaymentMethod.CONFIRM && PAYMENT_METHOD != null) {
                    friendly_name_edit_text.setText(PAYMENT_METHOD.getFriendlyName());
                } else {
                    friendly_name_edit_text.setText(generateFriendlyName(selectedTender.getTenderType(), card_number_edit_text.getText().toString()));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        months_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Both date spinners pass the current pair to checkExpDate, so the expiration flag
                // stays false until each spinner has reported a selection.
                selectedMonth = (Month) parent.getItemAtPosition(pos);
                checkExpDate(selectedYear, selectedMonth);
                Log.d(TAG, "onItemSelected: " + parent.getItemAtPosition(pos));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        years_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                selectedYear = (Year) parent.getItemAtPosition(pos);
                checkExpDate(selectedYear, selectedMonth);
                Log.d(TAG, "onItemSelected: " + parent.getItemAtPosition(pos));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        submit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitClick();
            }
        });

        card_number_edit_text.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // While cardNumberFirstCheck is true, text of four characters or fewer is not
                // validated, so isCardNumberValid stays false and no error shows. The first longer
                // text runs checkCardNumber, which clears the flag, and from then on every change
                // is validated. Example: typing 4, 41, 411 and 4111 runs no check, and the fifth
                // digit runs the first.
                if (cardNumberFirstCheck) {
                    // Don't highlight error until more than four characters are entered
                    if (s.length() > 4 && !checkCardNumber(s)) {
                        card_number_edit_text.setError(getString(R.string.err_invalid_card_number));
                    }
                } else if (!checkCardNumber(s)) {
                    card_number_edit_text.setError(getString(R.string.err_invalid_card_number));
                }
                // A re-created form restores the card number before the tenders load; the
                // friendly name then follows when a tender is selected.
                if (PAYMENT_METHOD_ACTION != PaymentMethod.CONFIRM && selectedTender != null) {
                    // Don't auto-set friendly payment name if confirming an existing card
                    friendly_name_edit_text.setText(generateFriendlyName(selectedTender.getTenderType(), card_number_edit_text.getText().toString()));
                }
            }
        });

        // Leaving the field always validates it, which also ends the first-check grace period even
        // when fewer than five characters were typed.
        card_number_edit_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && !checkCardNumber(card_number_edit_text.getText())) {
                    card_number_edit_text.setError(getString(R.string.err_invalid_card_number));
                }
            }
        });

        security_code_edit_text.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Validated on every change, with no grace period like the card number's.
                if (!checkSecurityCode(s)) {
                    security_code_edit_text.setError(getString(R.string.err_invalid_security_code));
                }
            }
        });

        security_code_edit_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && !checkSecurityCode(security_code_edit_text.getText())) {
                    security_code_edit_text.setError(getString(R.string.err_invalid_security_code));
                }
            }
        });

        name_on_card_edit_text.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only emptiness, as judged by isEmptyText, fails this check.
                if (!checkNameOnCard(s)) {
                    name_on_card_edit_text.setError(getString(R.string.err_invalid_name));
                }
            }
        });

        name_on_card_edit_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && !checkNameOnCard(name_on_card_edit_text.getText())) {
                    name_on_card_edit_text.setError(getString(R.string.err_invalid_name));
                }
            }
        });

        friendly_name_edit_text.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This watcher also fires when the code itself sets the friendly name, which is
                // how tender changes and card number edits reach the Submit check.
                if (!checkFriendlyName(s)) {
                    friendly_name_edit_text.setError(getString(R.string.err_invalid_name));
                }
            }
        });

        friendly_name_edit_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && !checkFriendlyName(friendly_name_edit_text.getText())) {
                    friendly_name_edit_text.setError(getString(R.string.err_invalid_name));
                }
            }
        });
    }

    /**
     * Returns formatted string for a payment name
     * "My <TENDER_TYPE> - XXXX"
     */
    private String generateFriendlyName(String tender, String number) {
        // Uses the last four characters of the number, or the whole number when it is shorter.
        // Example: tender Gift and number 600012345678 give the label, then Gift - 5678; number 12
        // gives the label, then Gift - 12.
        return getString(R.string.label_my) + " " + tender + " - " + ((number.length() >= 4) ? (number.substring(number.length() - 4)) : (number));
    }

    /**
     * Loads the tenders for TENDER_TYPE and STORE_ID and lays out the form by how many arrive.
     * None shows an alert and leaves the form hidden, one is applied directly, and more than one
     * fills the tender spinner.
     */
    private void getTenders() {
        Log.v(TAG, "getTenders(...)");

        // Show progress dialog
        DialogUtils.showProgressDialog(getActivity(), getString(R.string.alert_default_loading));

        PaymentMethodService.PartialPaymentMethodServiceDelegate delegate = new PaymentMethodService.PartialPaymentMethodServiceDelegate() {
            @Override
            public void gotTenders(List<Tender> tenders, DataError error) {

                DialogUtils.dismissProgressDialog();

                // On a service error the form stays hidden, and the application checks whether the
                // user is still authenticated.
                if (error != null) {
                    Log.e(TAG, "Error: " + error.getErrorMessage());

                    WalletMasterApplication app = (WalletMasterApplication) getActivity().getApplication();
                    app.checkUserIsAuthenticated(getActivity());
                } else {
                    Log.i(TAG, "Recieved tenders: " + tenders);

                    if (tenders != null && !tenders.isEmpty()) {
                        main_scrollview.setVisibility(View.VISIBLE);

                        if (tenders.size() > 1) {
                            tenders_linear_layout.setVisibility(View.VISIBLE);

                            // When confirming, only the tender whose id matches the existing
                            // card's tender is offered, and the loop stops at the first match. If
                            // nothing matches, all tenders are offered, so the spinner is never
                            // left empty.
                            if (PAYMENT_METHOD_ACTION == PaymentMethod.CONFIRM && PAYMENT_METHOD != null) {
                                // Limit tender selection to only tender used to add card
                                List<Tender> allowedTenders = new ArrayList<Tender>();
                                for (Tender tender : tenders) {
                                    if (tender.getId().equals(PAYMENT_METHOD.getTender().getId())) {
                                        allowedTenders.add(tender);
                                        break;
                                    }
                                }

                                if (!allowedTenders.isEmpty()) {
                                    populateTendersSpinner(allowedTenders);
                                } else {
                                    populateTendersSpinner(tenders);
                                }
                            } else {
                                // If normal AddPaymentMethodFragment (not for payment confirmation), show form with all possible tenders
                                populateTendersSpinner(tenders);
                            }
                        } else if (tenders.size() == 1) {
                            // With a single tender no adapter is set and no selection event fires,
                            // so the tender is applied here. The tender row is not made visible,
                            // and the friendly name is not pre-filled until the card number
                            // watcher runs.
                            selectedTender = tenders.get(0);
                            Log.d(TAG, "selectedTender: " + selectedTender.getId() + " " + selectedTender);
                            showInputInstructions();
                            checkTenderType(selectedTender);
                        }
                    } else {
                        // An empty or null list shows a not-supported alert; closing it does
                        // nothing, so the form remains hidden.
                        String notSupportedMessage = getString(R.string.app_require_tender_setup);
                        DialogUtils.showAlert(getActivity(), getString(R.string.not_supported), notSupportedMessage, getString(R.string.alert_close), null, new DialogUtils.AlertDelegate() {
                            @Override
                            public void didCloseDialog(boolean wasCanceled) {
                            }
                        });
                    }
                }
            }
        };

        PaymentMethodService paymentMethodService = HaloServices.getInstance().getPaymentMethodService();
        // The request is asynchronous; gotTenders dismisses the progress dialog shown above on
        // every outcome.
        paymentMethodService.getTenders(getActivity(), TENDER_TYPE, STORE_ID, delegate);
    }

    /**
     * Check if tender is gift card, if so hide credit card form fields, and only show friendly name field
     */
    private void checkTenderType(Tender selectedTender) {
        // Gift cards need only the card number and the friendly name, so the whole credit card
        // block is hidden; hiding the block does not clear text already typed in its fields.
        if (selectedTender.isGiftCard()) {
            credit_card_layout.setVisibility(View.GONE);
        } else {
            credit_card_layout.setVisibility(View.VISIBLE);
        }
    }

    private void populateMonthsSpinner(Spinner spinner, List<Month> months) {
        Log.v(TAG, "populateMonthSpinner(...)");

        // The month and year spinners reuse the tender spinner's item layout and the platform
        // drop-down layout.
        MonthsArrayAdapter monthsArrayAdapter = new MonthsArrayAdapter(getActivity(), R.layout.tenders_spinner, months);
        monthsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(monthsArrayAdapter);
    }

    private void populateYearsSpinner(Spinner spinner, List<Year> years) {
        Log.v(TAG, "populateMonthSpinner(...)");

        YearsArrayAdapter yearsArrayAdapter = new YearsArrayAdapter(getActivity(), R.layout.tenders_spinner, years);
        yearsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(yearsArrayAdapter);
    }

    /**
     * Populate spinner with given list of tenders
     */
    private void populateTendersSpinner(List<Tender> tenders) {
        Log.v(TAG, "populateSpinner(...)");
        // Once the adapter is set, the spinner's selection listener reports the selected item.
        // With several tenders, that report is what assigns selectedTender.
        TendersArrayAdapter tendersArrayAdapter = new TendersArrayAdapter(getActivity(), R.layout.tenders_spinner, tenders);
        tendersArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tendersSpinner.setAdapter(tendersArrayAdapter);
    }

    /**
     * Display input instructions textview if the selected tender has input instructions
     */
    private void showInputInstructions() {
        // Requires selectedTender to be set; it is called only from the tender listener and the
        // single-tender branch, both of which assign it first.
        if (selectedTender.getInputInstructions() != null) {
            input_instructions_textview.setText(selectedTender.getInputInstructions());
            input_instructions_textview.setVisibility(View.VISIBLE);
        } else {
            input_instructions_textview.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a PaymentMethod from the form and sends it as an add or, when confirming an existing
     * card, as an update. Each response dismisses the progress dialog and, on success, stores the
     * encrypted data and notifies the host activity.
     */
    private void submitClick() {
        Log.v(TAG, "submitClick(...)");

        // Show progress dialog
        DialogUtils.showProgressDialog(getActivity(), getString(R.string.alert_default_loading));

        PaymentMethod paymentMethod = new PaymentMethod();
        paymentMethod.setCardNumber(card_number_edit_text.getText().toString());
        paymentMethod.setFriendlyName(friendly_name_edit_text.getText().toString());
        paymentMethod.setTender(selectedTender);

        // Gift cards send only the card number, friendly name and tender; the credit card fields
        // stay unset even if text was typed in them before the tender was switched.
        if (!selectedTender.isGiftCard()) {
            // If credit card, add required credit card data
            paymentMethod.setNameOnCard(name_on_card_edit_text.getText().toString());
            // The expiration is the month name followed by characters 2 and 3 of the year name, so
            // a four-character year name contributes its last two digits. Year names must have at
            // least four characters for substring(2, 4) to succeed.
            paymentMethod.setExpirationDate(selectedMonth.getName() + selectedYear.getName().substring(2, 4));
            // Only reached with Submit enabled, which for credit cards requires
            // isSecurityCodeValid. The digits are sent as typed, so leading zeros are kept.
            paymentMethod.setSecurityCode(security_code_edit_text.getText().toString());
        }

        // The add request depends only on the action, while the update below also requires
        // PAYMENT_METHOD.
        if (PAYMENT_METHOD_ACTION == PaymentMethod.ADD) {
            // Add new card
            PaymentMethodService.PartialPaymentMethodServiceDelegate delegate = new PaymentMethodService.PartialPaymentMethodServiceDelegate() {

                @Override
                public void addedPaymentMethod(PaymentMethodData paymentMethodData, DataError error) {
                    DialogUtils.dismissProgressDialog();

                    if (error != null) {
                        WalletMasterApplication app = (WalletMasterApplication) getActivity().getApplication();
                        app.checkUserIsAuthenticated(getActivity());

                        // The authentication check runs first for every error. Status 409 is then
                        // shown as a conflict with an existing card's name, and any other status
                        // gets the generic message.
                        if (error.getStatusCode().intValue() == 409) {
                            DialogUtils.showAlert(getActivity(),
                                    getString(R.string.error_adding_card_title),
                                    getString(R.string.error_have_card_with_name),
                                    getString(R.string.alert_ok));
                        } else {
                            DialogUtils.showAlert(getActivity(),
                                    getString(R.string.error_adding_card_title),
                                    getString(R.string.error_adding_card_body),
                                    getString(R.string.alert_ok));
                        }

                        // A failure event is reported only for service errors; a response with no
                        // error but no data shows the error alert without any analytics event.
                        WalletMasterApplication application = (WalletMasterApplication) getActivity().getApplication();
                        application.reportEventToGoogleAnalytics(getString(R.string.ga_event_category_card), getString(R.string.ga_event_action_register), getString(R.string.ga_event_label_failure));

                    } else {
                        Log.d(TAG, "Recieved paymentMethodData: " + paymentMethodData);

                        if (paymentMethodData != null) {
                            // Success is reported to analytics before the encrypted data is stored
                            // and the activity is notified.
                            WalletMasterApplication application = (WalletMasterApplication) getActivity().getApplication();
                            application.reportEventToGoogleAnalytics(getString(R.string.ga_event_category_card), getString(R.string.ga_event_action_register), getString(R.string.ga_event_label_success));

                            // Success
                            HaloServices.getInstance().getDigitalWalletService()
                                    .setEncryptedData(paymentMethodData.getBase64Data(), paymentMethodData.getId());

                            // Tell activity card is registered
                            AddPaymentMethodFragment.this.onCardRegisteredListener.onCardRegistered();
                        } else {
                            Log.e(TAG, "Error: paymentMethodData is null");

                            DialogUtils.showAlert(getActivity(),
                                    getString(R.string.error_adding_card_title),
                                    getString(R.string.error_adding_card_body),
                                    getString(R.string.alert_ok));
                        }
                    }
                }
            };

            PaymentMethodService paymentMethodService = HaloServices.getInstance().getPaymentMethodService();
            paymentMethodService.addPaymentMethod(getActivity(), paymentMethod, delegate);
        }

        if (PAYMENT_METHOD_ACTION == PaymentMethod.CONFIRM && PAYMENT_METHOD != null) {
            // Update existing card
            paymentMethod.setId(PAYMENT_METHOD.getId());
            // The update carries the existing card's id and favorite flag over to the new object,
            // whose other fields come from the form.
            paymentMethod.setFavorite(PAYMENT_METHOD.isFavorite());

            // Handles responses the same way as the add callback, except that no analytics events
            // are reported.
            PaymentMethodService.PartialPaymentMethodServiceDelegate delegate = new PaymentMethodService.PartialPaymentMethodServiceDelegate() {

                @Override
                public void updatedPaymentMethod(PaymentMethodData paymentMethodData, DataError error) {
                    DialogUtils.dismissProgressDialog();

                    if (error != null) {
                        WalletMasterApplication app = (WalletMasterApplication) getActivity().getApplication();
                        app.checkUserIsAuthenticated(getActivity());

                        if (error.getStatusCode().intValue() == 409) {
                            DialogUtils.showAlert(getActivity(),
                                    getString(R.string.error_adding_card_title),
                                    getString(R.string.error_have_card_with_name),
                                    getString(R.string.alert_ok));
                        } else {
                            DialogUtils.showAlert(getActivity(),
                                    getString(R.string.error_adding_card_title),
                                    getString(R.string.error_adding_card_body),
                                    getString(R.string.alert_ok));
                        }

                    } else {
                        Log.d(TAG, "Recieved paymentMethodData: " + paymentMethodData);

                        if (paymentMethodData != null) {
                            // Success
                            HaloServices.getInstance().getDigitalWalletService()
                                    .setEncryptedData(paymentMethodData.getBase64Data(), paymentMethodData.getId());

                            // Tell activity card is registered
                            AddPaymentMethodFragment.this.onCardRegisteredListener.onCardRegistered();
                        } else {
                            Log.e(TAG, "Error: paymentMethodData is null");
                            DialogUtils.showAlert(getActivity(),
                                    getString(R.string.error_adding_card_title),
                                    getString(R.string.error_adding_card_body),
                                    getString(R.string.alert_ok));
                        }
                    }
                }
            };

            PaymentMethodService paymentMethodService = HaloServices.getInstance().getPaymentMethodService();
            paymentMethodService.updatePaymentMethod(getActivity(), paymentMethod, delegate);
        }
    }

    /**
     * Check validity of credit card number
     */
    private boolean checkCardNumber(Editable s) {
        // Any validation, including one triggered by focus loss, ends the grace period the card
        // number watcher uses.
        cardNumberFirstCheck = false;
        isCardNumberValid = InputValidationService.isValidCardNumber(s.toString());
        // Each check stores its flag before refreshing Submit, so checkFormSatisfaction sees the
        // value just computed.
        enableSubmitIfFormSatisfied();
        return isCardNumberValid;
    }

    /**
     * Check validity of entered security code ("CCV" code)
     */
    private boolean checkSecurityCode(Editable s) {
        // Check security code is actually a number
        isSecurityCodeValid = InputValidationService.isValidNumber(s.toString());
        enableSubmitIfFormSatisfied();
        return isSecurityCodeValid;
    }

    /**
     * Check validity of name on credit card
     */
    private boolean checkNameOnCard(Editable s) {
        // Any text that isEmptyText does not consider empty passes; no other format is required.
        isNameOnCardValid = !InputValidationService.isEmptyText(s.toString());
        enableSubmitIfFormSatisfied();
        return isNameOnCardValid;
    }

    /**
     * Check credit card expiration date
     */
    private boolean checkExpDate(Year year, Month month) {
        boolean isValid = false;
        if (year != null && month != null) {
            // Both selections and both of their numbers must be non-null; no comparison against
            // the current date is made here.
            isValid = ((year.getNumber() != null) && (month.getNumber() != null));
        } else {
            isValid = false;
        }
        isExpDateValid = isValid;
        // The button is refreshed after the flag, so it reflects this check.
        enableSubmitIfFormSatisfied();
        return isExpDateValid;
    }

    /**
     * Check user-entered friendly payment name
     */
    private boolean checkFriendlyName(Editable s) {
        // Like the name on card, only emptiness fails this check.
        isFriendlyNameValid = !InputValidationService.isEmptyText(s.toString());
        enableSubmitIfFormSatisfied();
        return isFriendlyNameValid;
    }

    /**
     * Enable form 'Submit' button if user has satisfied required form fields
     */
    private void enableSubmitIfFormSatisfied() {
        // Called after each flag change and once during setup, so the button follows the flags as
        // they are updated.
        submit_button.setEnabled(checkFormSatisfaction());
    }

    /**
     * Returns whether the required form fields are satisfied
     */
    private boolean checkFormSatisfaction() {
        // Without a selected tender the form is never ready. Example: a gift card with a valid
        // number and friendly name is ready even while isSecurityCodeValid is false; a credit card
        // with every flag true except isExpDateValid is not.
        boolean readyToSubmit = false;

        if (selectedTender != null) {
            if (selectedTender.isGiftCard()) {
                // Enable / Disable logic for gift cards
                // Required conditions:
                // - card number
                // - friendly name
                readyToSubmit = (isCardNumberValid
                        && isFriendlyNameValid) ? true : false;
            } else {
                // Enable / Disable logic for credit cards
                // Required conditions:
                // - card number
                // - name on card
                // - exp date
                // - security code
                // - friendly name
                readyToSubmit = (isCardNumberValid
                        && isNameOnCardValid
                        && isSecurityCodeValid
                        && isExpDateValid
                        && isFriendlyNameValid) ? true : false;
            }
        }

        if (readyToSubmit) {
            Log.i(TAG, "Ready to submit form");
        }

        return readyToSubmit;
    }

}
