/*
 * Drives the add-card screen against the test backend, both from the card list's add button and in
 * the confirm mode that checkout opens for a card lacking device data. Tests fill the form through
 * type and pick, which set a field or spinner and then let pending work settle, and they read
 * field errors, dialogs and the backend's stored cards. Stored cards are compared with the
 * device's own encrypted copy through deviceData. returnTo hands results back to the list, and
 * listedCards fetches cards through the app's payment service to build the confirm intent.
 */
package com.brideza.walletmaster.activities.profile;

import static com.brideza.walletmaster.activities.profile.PaymentMethodsActivityTest.openCards;
import static com.brideza.walletmaster.activities.profile.PaymentMethodsActivityTest.saveCard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.ScreenTestBase;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.PaymentMethod;
import com.brideza.walletmaster.domain.Tender;
import com.brideza.walletmaster.service.DigitalWalletServiceAPIImpl;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.PaymentMethodService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.List;

/** Adding a credit or gift card from the card list, its rules, and confirming a card at checkout. */
public class AddPaymentMethodActivityTest extends ScreenTestBase {

    /**
     * Zero-based indexes into the tender spinner, which holds four entries in add mode.
     */
    private static final int VISA = 0, GIFT = 3; // positions in the tender spinner

    /**
     * Months spinner position 6 is the seventh entry, so the expected expiry is "07" followed by
     * the two-digit year two ahead, matching years position 2. The friendly name fills itself from
     * the type and the last four digits. After each save, returnTo reloads the list, which grows
     * by one per card.
     */
    @Test
    public void thePlusButtonAddsACreditCardAndAGiftCard() {
        signIn();
        PaymentMethodsActivity cards = openCards();
        click(cards, R.id.addCardFab);
        AddPaymentMethodActivity add = follow(cards, AddPaymentMethodActivity.class);
        assertEquals("Add Payment Method", text(add, R.id.textView_nav_title));
        assertEquals(4, ((Spinner) add.findViewById(R.id.tenders_spinner)).getCount());

        type(add, R.id.card_number_edit_text, "4111111111111111");
        type(add, R.id.name_on_card_edit_text, "Jane Doe");
        type(add, R.id.security_code_edit_text, "123");
        pick(add, R.id.months_spinner, 6);
        pick(add, R.id.years_spinner, 2);
        assertEquals("My VISA - 1111", text(add, R.id.friendly_name_edit_text));
        click(add, R.id.submit_button);

        JsonObject card = backend.paymentMethods(EMAIL).get(0);
        assertEquals("My VISA - 1111", card.get("friendlyName").getAsString());
        assertEquals(String.format("07%02d", (Calendar.getInstance().get(Calendar.YEAR) + 2) % 100),
                card.get("expirationDate").getAsString());
        // The backend records the code and the encrypted blob it received, and the blob must equal
        // what the device kept.
        assertEquals(123, card.get("_securityCode").getAsInt());
        assertEquals(card.get("_base64").getAsString(), deviceData(card));
        ListView list = returnTo(cards, add);
        assertEquals(2, list.getCount());

        click(cards, R.id.addCardFab);
        add = follow(cards, AddPaymentMethodActivity.class);
        pick(add, R.id.tenders_spinner, GIFT);
        // Choosing the gift card hides the credit card fields and swaps the instructions.
        assertEquals(View.GONE, add.findViewById(R.id.credit_card_layout).getVisibility());
        assertEquals("Enter the number printed on the back of your gift card.", text(add, R.id.input_instructions_textview));
        type(add, R.id.card_number_edit_text, "6001234567");
        type(add, R.id.friendly_name_edit_text, "Coffee money");
        click(add, R.id.submit_button);
        card = backend.paymentMethods(EMAIL).get(1);
        assertEquals("Coffee money", card.get("friendlyName").getAsString());
        assertEquals(card.get("_base64").getAsString(), deviceData(card));
        assertEquals(3, returnTo(cards, add).getCount());
    }

    /**
     * The card is saved on the server only, so the device has no encrypted data for it. The screen
     * gets the extras checkout sends, with the card as the app's own service lists it.
     */
    @Test
    public void checkoutConfirmsACardNotOnThisDevice() {
        signIn();
        saveCard(2, "5555555555554444", "Lunch card", true, false);
        // As ConfirmOrderActivity starts it for a card with no encrypted data here.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddPaymentMethodActivity.class)
                .putExtra("STORE_ID", 1L)
                .putExtra("PAYMENT_METHOD_ACTION", PaymentMethod.CONFIRM)
                .putExtra("PAYMENT_METHOD_JSON", new Gson().toJson(listedCards().get(0)));
        AddPaymentMethodActivity confirm = launch(AddPaymentMethodActivity.class, intent);
        assertNull(HaloServices.getInstance().getDigitalWalletService().getEncryptedData(1L));

        assertEquals("Confirm Payment Method", text(confirm, R.id.textView_nav_title));
        assertEquals("Please re-enter the details of your card 'Lunch card' ending in '4444'.",
                text(confirm, R.id.confirm_payment_textView));
        Spinner tenders = confirm.findViewById(R.id.tenders_spinner);
        // Confirm mode narrows the tender spinner to the card's own type. The saved friendly name
        // survives typing a number, unlike the add screen's auto-filled name.
        assertEquals(1, tenders.getCount());
        assertEquals("MasterCard", tenders.getSelectedItem().toString());
        assertEquals("Lunch card", text(confirm, R.id.friendly_name_edit_text));

        type(confirm, R.id.card_number_edit_text, "5555555555554444");
        type(confirm, R.id.name_on_card_edit_text, "Jane Doe");
        type(confirm, R.id.security_code_edit_text, "321");
        assertEquals("Lunch card", text(confirm, R.id.friendly_name_edit_text));
        click(confirm, R.id.submit_button);

        // The first server card now carries the new code and keeps its favourite flag, and the
        // device holds the same encrypted data. The screen returns RESULT_OK and closes.
        JsonObject card = backend.paymentMethods(EMAIL).get(0);
        assertEquals(321, card.get("_securityCode").getAsInt());
        assertTrue(card.get("favorite").getAsBoolean());
        assertEquals(card.get("_base64").getAsString(), deviceData(card));
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertTrue(confirm.isFinishing());
    }

    /**
     * Errors appear as each field changes. Four digits are too few to judge, eight are judged
     * invalid, a letter spoils the security code, and clearing a typed name flags it as empty.
     */
    @Test
    public void submitWaitsForValidFieldsAndShowsTheirMessages() {
        signIn();
        AddPaymentMethodActivity add = launch(AddPaymentMethodActivity.class);
        View submit = add.findViewById(R.id.submit_button);

        type(add, R.id.card_number_edit_text, "4111");
        assertNull(error(add, R.id.card_number_edit_text)); // no complaint before a fifth digit
        type(add, R.id.card_number_edit_text, "4111 1111");
        assertEquals("Invalid card number", error(add, R.id.card_number_edit_text));
        type(add, R.id.card_number_edit_text, "4111111111111111");
        type(add, R.id.security_code_edit_text, "12a");
        assertEquals("Invalid security code", error(add, R.id.security_code_edit_text));
        type(add, R.id.name_on_card_edit_text, "J");
        type(add, R.id.name_on_card_edit_text, "");
        assertEquals("Please enter a name", error(add, R.id.name_on_card_edit_text));
        type(add, R.id.friendly_name_edit_text, "");
        assertEquals("Please enter a name", error(add, R.id.friendly_name_edit_text));
        assertFalse(submit.isEnabled());

        // A gift card needs only its number and a name; the credit card fields no longer count.
        pick(add, R.id.tenders_spinner, GIFT);
        // Picking gift with an empty friendly name refills it from the last four digits. Switching
        // back to VISA disables submit again, since the code "12a" and the empty name on card
        // still fail.
        assertEquals("My GIFT CARD - 1111", text(add, R.id.friendly_name_edit_text));
        assertTrue(submit.isEnabled());
        pick(add, R.id.tenders_spinner, VISA);
        assertFalse(submit.isEnabled());
        type(add, R.id.security_code_edit_text, "123");
        type(add, R.id.name_on_card_edit_text, "Jane Doe");
        assertTrue(submit.isEnabled());
    }

    /**
     * The duplicate-name check ignores case, so "coffee money" clashes with "Coffee money" and the
     * screen stays open. A second screen then submits a number the server refuses, and the server
     * still holds only the first card.
     */
    @Test
    public void aTakenNameOrARefusedCardShowsItsMessage() {
        signIn();
        saveCard(4, "6001234567", "Coffee money", false, true);
        AddPaymentMethodActivity add = launch(AddPaymentMethodActivity.class);
        pick(add, R.id.tenders_spinner, GIFT);
        type(add, R.id.card_number_edit_text, "6009999999");
        type(add, R.id.friendly_name_edit_text, "coffee money");
        click(add, R.id.submit_button);
        assertEquals("You already have a card with this name.", dialogMessage());
        assertFalse(add.isFinishing());

        // The server refuses a number that fails its check digit.
        add = launch(AddPaymentMethodActivity.class);
        type(add, R.id.card_number_edit_text, "4111111111111112");
        type(add, R.id.name_on_card_edit_text, "Jane Doe");
        type(add, R.id.security_code_edit_text, "123");
        click(add, R.id.submit_button);
        assertEquals(add.getString(R.string.error_adding_card_body), dialogMessage());
        assertEquals(1, backend.paymentMethods(EMAIL).size());
    }

    /**
     * Recreating the activity as a rotation would must leave one fragment, not add a second. The
     * code is read back as a string so its leading zero is checked, which getAsInt would drop.
     */
    @Test
    public void aRotatedFormStaysOneFormAndSendsTheCodeAsTyped() {
        signIn();
        ActivityController<AddPaymentMethodActivity> controller = Robolectric.buildActivity(AddPaymentMethodActivity.class).setup();
        settle();
        AddPaymentMethodActivity add = recreate(controller);
        assertEquals(1, add.getSupportFragmentManager().getFragments().size());

        type(add, R.id.card_number_edit_text, "4111111111111111");
        type(add, R.id.name_on_card_edit_text, "Jane Doe");
        type(add, R.id.security_code_edit_text, "012");
        click(add, R.id.submit_button);
        assertEquals("012", backend.paymentMethods(EMAIL).get(0).get("_securityCode").getAsString());
    }

    /**
     * Setting the text fires the field's text watchers; settle then lets any posted validation or
     * network work finish before the caller asserts.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        settle();
    }

    /**
     * settle lets any work the new selection triggers finish before the caller asserts.
     */
    private static void pick(Activity activity, int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
        settle();
    }

    /**
     * Null when the field shows no error, otherwise a plain String that assertEquals can compare.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** The card's encrypted data as the device keeps it, read back as after a restart of the app. */
    private static String deviceData(JsonObject card) {
        // A new service instance reads the stored data afresh. If the lookup returns null, the
        // chained call throws and fails the test.
        return new DigitalWalletServiceAPIImpl().getEncryptedData(card.get("id").getAsLong()).getBase64Data();
    }

    /** Hands the add screen's result back to the card list, as Android would, and returns the list. */
    private static ListView returnTo(PaymentMethodsActivity cards, AddPaymentMethodActivity add) {
        // The add screen must have finished before its result is delivered.
        // getNextStartedActivityForResult takes the list's pending request off the queue, so each
        // add is returned once, pairing the request's intent with the add screen's code and data.
        assertTrue(add.isFinishing());
        shadowOf(cards).receiveResult(shadowOf(cards).getNextStartedActivityForResult().intent,
                shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        settle();
        return cards.findViewById(R.id.items_listView);
    }

    /** The cards as the app lists them (as checkout holds them). */
    private static List<PaymentMethod> listedCards() {
        // A one-element array lets the anonymous delegate store the list, because a captured local
        // must be effectively final. The error is ignored, and the wait ends only once a non-null
        // list arrives. Store 1 and all tenders are requested.
        @SuppressWarnings("unchecked") final List<PaymentMethod>[] got = new List[1];
        HaloServices.getInstance().getPaymentMethodService().getPaymentMethods(RuntimeEnvironment.getApplication(),
                Tender.TENDER_ALL, 1L, new PaymentMethodService.PartialPaymentMethodServiceDelegate() {
                    @Override
                    public void gotPaymentMethods(List<PaymentMethod> paymentMethods, DataError error) {
                        got[0] = paymentMethods;
                    }
                });
        settleUntil("the card list", () -> got[0] != null);
        return got[0];
    }
}
