/*
 * Drives the join-now screen end to end under Robolectric against the test backend. A complete
 * form must create the profile on the server, sign the new consumer in and send the tour on to the
 * landing page. Bad input must instead show an error on each field, and a taken email must leave
 * both the session and the existing profile untouched. The fill helper types the fields in form
 * order with the type and tap helpers taken from SignInActivityTest, and error reads back a
 * field's message.
 */
package com.brideza.walletmaster.activities.profile;

import static com.brideza.walletmaster.activities.profile.SignInActivityTest.error;
import static com.brideza.walletmaster.activities.profile.SignInActivityTest.tap;
import static com.brideza.walletmaster.activities.profile.SignInActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.ScreenTestBase;
import com.brideza.walletmaster.activities.LandingWebPageActivity;
import com.brideza.walletmaster.activities.welcometour.WelcomeTourActivity;
import com.brideza.walletmaster.service.HaloServices;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Join now, from the tour. */
public class CreateProfileActivityTest extends ScreenTestBase {

    @Test
    public void aCompleteFormCreatesTheProfileSignsInAndGoesHome() {
        WelcomeTourActivity tour = launch(WelcomeTourActivity.class);
        click(tour, R.id.join_now_button);
        // The form is reached from the tour's join-now button, as a user reaches it, so the tour
        // can later receive its result.
        CreateProfileActivity join = follow(tour, CreateProfileActivity.class);

        fill(join, "Sam", "Lee", "sam.lee@example.com", "604-555-0100", "secret1", "secret1");
        tap(join, R.id.create_profile_button);

        // The backend keeps the profile under its email, and its stored password must equal the
        // one typed.
        JsonObject stored = backend.profile("sam.lee@example.com");
        assertEquals("secret1", stored.get("password").getAsString());
        // The authentication service's logged-in profile id must equal the server's, which ties
        // the sign-in to the newly created profile.
        assertEquals(stored.get("profileId").getAsLong(),
                (long) HaloServices.getInstance().getAuthenticationService().loggedInConsumer().getProfileId());
        assertEquals("Your profile was created.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(join).getResultCode());

        // The tour's result is handed over by hand through its shadow; only after it gets
        // RESULT_OK is the landing page expected to open.
        shadowOf(tour).receiveResult(join.getIntent(), Activity.RESULT_OK, null);
        follow(tour, LandingWebPageActivity.class);
    }

    @Test
    public void eachFieldShowsItsMessageAndATakenEmailIsRefused() {
        CreateProfileActivity join = launch(CreateProfileActivity.class);
        // A null confirm leaves that field untyped, since it must stay disabled while the password
        // is shorter than six characters.
        fill(join, "", "", "sam.lee@example", "call me", "abc", null);
        assertEquals("First name is required", error(join, R.id.first_name_editText));
        assertEquals("Last name is required", error(join, R.id.last_name_editText));
        assertEquals("Invalid email address", error(join, R.id.email_editText));
        assertEquals("Invalid phone number", error(join, R.id.phone_editText));
        assertEquals("Password must be at least 6 characters", error(join, R.id.password_editText));
        assertFalse(join.findViewById(R.id.confirm_password_editText).isEnabled());

        // EMAIL already belongs to a stored profile, and secret2 differs from secret1, so the
        // confirm field shows the mismatch and the create button stays disabled.
        fill(join, "Jane", "Again", EMAIL, "604-555-0100", "secret1", "secret2");
        assertEquals("Passwords don't match", error(join, R.id.confirm_password_editText));
        assertFalse(join.findViewById(R.id.create_profile_button).isEnabled());

        // Matching the passwords enables the button, so the tap reaches the server and meets the
        // taken email.
        type(join, R.id.confirm_password_editText, "secret1");
        tap(join, R.id.create_profile_button);
        assertEquals("An account with this email already exists.", dialogMessage());
        assertEquals("Email already in use", error(join, R.id.email_editText));
        assertFalse(HaloServices.getInstance().getAuthenticationService().isLoggedIn());
        // The existing profile keeps its last name Doe, so the refused join did not overwrite it
        // with Again.
        assertEquals("Doe", backend.profile(EMAIL).get("lastName").getAsString());
    }

    /**
     * Types the fields in form order; a null confirm skips the confirm field, which the second
     * test needs because that field is disabled then.
     */
    private static void fill(Activity join, String first, String last, String email, String phone, String password,
            String confirm) {
        type(join, R.id.first_name_editText, first);
        type(join, R.id.last_name_editText, last);
        type(join, R.id.email_editText, email);
        type(join, R.id.phone_editText, phone);
        type(join, R.id.password_editText, password);
        if (confirm != null) type(join, R.id.confirm_password_editText, confirm);
    }
}
