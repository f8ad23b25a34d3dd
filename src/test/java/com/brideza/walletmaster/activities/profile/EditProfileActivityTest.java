/*
 * Exercises the edit-profile screen opened from My account against the test backend. A taken email
 * is refused with a dialog and a field error, while a changed phone and address are written to the
 * server and shown on My account again once it resumes. A second case checks that a profile with
 * no address opens on the first country and still saves one on submit. The join helper adds a
 * second profile by posting straight to the backend's profiles endpoint, so the app never sees
 * that user.
 */
package com.brideza.walletmaster.activities.profile;

import static com.brideza.walletmaster.activities.profile.SignInActivityTest.error;
import static com.brideza.walletmaster.activities.profile.SignInActivityTest.tap;
import static com.brideza.walletmaster.activities.profile.SignInActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.ScreenTestBase;
import com.brideza.walletmaster.domain.Country;
import com.brideza.walletmaster.domain.State;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Edit profile, from My account: the change reaches the server and the profile screen. */
public class EditProfileActivityTest extends ScreenTestBase {

    @Test
    public void aTakenEmailIsRefusedAndANewPhoneAndAddressAreSavedAndShown() throws Exception {
        // Another profile now owns this email, so typing it into the signed-in user's form must be
        // refused.
        join("sam.lee@example.com");
        signIn();
        ActivityController<UserProfileActivity> account = Robolectric.buildActivity(UserProfileActivity.class).setup();
        tap(account.get(), R.id.btn_edit_profile);
        EditProfileActivity edit = follow(account.get(), EditProfileActivity.class);

        type(edit, R.id.email_editText, "sam.lee@example.com");
        tap(edit, R.id.submit_button);
        assertEquals("An account with this email already exists.", dialogMessage());
        assertEquals("Email already in use", error(edit, R.id.email_editText));
        // Dismissing the dialog with its positive button returns to the form so it can be
        // corrected.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Restoring EMAIL puts the form back on the user's own address so the later submit can
        // succeed.
        type(edit, R.id.email_editText, EMAIL);

        // The saved address (Vancouver, BC, Canada) is shown to start with.
        Spinner country = edit.findViewById(R.id.address_country_spinner), state = edit.findViewById(R.id.address_state_spinner);
        // The spinners start on the stored address's country and state.
        assertEquals("Canada", ((Country) country.getSelectedItem()).getName());
        assertEquals("British Columbia", ((State) state.getSelectedItem()).getName());
        type(edit, R.id.phone_editText, "206-555-0142");
        type(edit, R.id.address_street1_editText, "400 Pine St");
        type(edit, R.id.address_city_editText, "Seattle");
        // A settle after each selection lets the spinner listeners run before the next step; per
        // the assertions, country position 0 is the United States and state position 5 is saved as
        // WA.
        country.setSelection(0);
        settle();
        state.setSelection(5);
        settle();
        type(edit, R.id.address_postal_code_editText, "98101");
        // The expected phone is read back from the field instead of taken as typed, so whatever
        // the field holds is what the server and My account must show.
        String phone = ((EditText) edit.findViewById(R.id.phone_editText)).getText().toString();
        tap(edit, R.id.submit_button);

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals(phone, backend.profile(EMAIL).get("phoneNumber").getAsString());
        assertEquals(JsonParser.parseString("{streetLine1: '400 Pine St', city: 'Seattle', state: 'WA', "
                + "postalCode: '98101', country: 'US'}"), backend.profile(EMAIL).get("address"));
        // Pausing and resuming My account makes it show the saved profile, whose phone must now
        // match.
        account.pause().resume();
        settle();
        assertEquals(phone, text(account.get(), R.id.profile_phone));
    }

    @Test
    public void aProfileWithoutAnAddressOpensWithTheFirstCountryAndSaves() {
        // The address is removed from the stored profile before sign-in, so the app loads a
        // profile without one.
        backend.profile(EMAIL).remove("address");
        signIn();
        EditProfileActivity edit = launch(EditProfileActivity.class);
        Spinner country = edit.findViewById(R.id.address_country_spinner);
        assertEquals("United States", ((Country) country.getSelectedItem()).getName());
        tap(edit, R.id.submit_button);
        // Submitting unchanged still sends an address, with the first country's code US.
        assertEquals("US", backend.profile(EMAIL).getAsJsonObject("address").get("country").getAsString());
    }

    /** Another user joins, straight through the backend. */
    private void join(String email) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "/profiles").openConnection();
        c.setDoOutput(true);
        // The body uses single-quoted keys, which the backend accepts; any status but 200 fails
        // the test.
        c.getOutputStream().write(("{emailAddress: '" + email + "', password: 'secret1'}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }
}
