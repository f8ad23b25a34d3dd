/*
 * Drives the change password screen against the test backend after signing in, using the sign-in
 * test's type, tap and error helpers. The tests check that each field unlocks only once the one
 * before it is valid. They also check that a successful change updates both the server profile and
 * the signed-in consumer, and that a server refusal signs the user out and opens the welcome tour.
 * signsIn runs the real sign-in screen to show which password the server accepts afterwards.
 */
package com.brideza.walletmaster.activities.profile;

import static com.brideza.walletmaster.activities.profile.SignInActivityTest.error;
import static com.brideza.walletmaster.activities.profile.SignInActivityTest.tap;
import static com.brideza.walletmaster.activities.profile.SignInActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.ScreenTestBase;
import com.brideza.walletmaster.activities.welcometour.WelcomeTourActivity;
import com.brideza.walletmaster.service.HaloServices;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Change password, from My account. */
public class ChangePasswordActivityTest extends ScreenTestBase {

    /**
     * The screen is reached from My account. After the change, the toast, the RESULT_OK, the
     * server's stored password and the session's consumer all agree. Signing out first means the
     * sign-in screen starts with no one signed in.
     */
    @Test
    public void aGoodChangeLetsTheNewPasswordSignInAndNotTheOld() {
        signIn();
        UserProfileActivity account = launch(UserProfileActivity.class);
        tap(account, R.id.btn_change_password);
        ChangePasswordActivity change = follow(account, ChangePasswordActivity.class);

        type(change, R.id.current_password_editText, PASSWORD);
        type(change, R.id.new_password_editText, "letmein42");
        type(change, R.id.confirm_password_editText, "letmein42");
        tap(change, R.id.submit_button);
        assertEquals("Password changed.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertEquals("letmein42", backend.profile(EMAIL).get("password").getAsString());
        assertEquals("letmein42", HaloServices.getInstance().getAuthenticationService().loggedInConsumer().getPassword());

        HaloServices.getInstance().getAuthenticationService().logConsumerOut();
        assertFalse(signsIn(PASSWORD));
        assertTrue(signsIn("letmein42"));
    }

    @Test
    public void eachStepWaitsForTheOneBeforeAndAStaleSessionIsSentToTheTour() {
        signIn();
        ChangePasswordActivity change = launch(ChangePasswordActivity.class);
        View fresh = change.findViewById(R.id.new_password_editText), confirm = change.findViewById(R.id.confirm_password_editText);
        // The current password is checked against the one signed in with.
        type(change, R.id.current_password_editText, "walletmister");
        assertFalse(fresh.isEnabled());
        type(change, R.id.current_password_editText, PASSWORD);
        assertTrue(fresh.isEnabled());

        // Five characters is one short of the six-character minimum, so confirm stays disabled. A
        // mismatched confirmation then keeps submit disabled.
        type(change, R.id.new_password_editText, "abc12");
        assertEquals("Password must be at least 6 characters", error(change, R.id.new_password_editText));
        assertFalse(confirm.isEnabled());
        type(change, R.id.new_password_editText, "letmein42");
        type(change, R.id.confirm_password_editText, "letmein24");
        assertEquals("Passwords don't match", error(change, R.id.confirm_password_editText));
        assertFalse(change.findViewById(R.id.submit_button).isEnabled());
        type(change, R.id.confirm_password_editText, "letmein42");

        // Changed meanwhile on another device: the server refuses, and the user must sign in again.
        backend.profile(EMAIL).addProperty("password", "from-elsewhere");
        // The local check still passes against the session's password, so only the server, now
        // holding a different password, can refuse.
        tap(change, R.id.submit_button);
        assertEquals("Password could not be changed.", dialogMessage());
        assertNull(HaloServices.getInstance().getAuthenticationService().loggedInConsumer());
        follow(change, WelcomeTourActivity.class);
    }

    /**
     * Editing the new password after a matching confirmation disables submit until it is confirmed
     * again, since "letmein43" no longer matches "letmein42".
     */
    @Test
    public void aNewPasswordEditedAfterItsConfirmationMustBeConfirmedAgain() {
        signIn();
        ChangePasswordActivity change = launch(ChangePasswordActivity.class);
        type(change, R.id.current_password_editText, PASSWORD);
        type(change, R.id.new_password_editText, "letmein42");
        type(change, R.id.confirm_password_editText, "letmein42");
        assertTrue(change.findViewById(R.id.submit_button).isEnabled());
        type(change, R.id.new_password_editText, "letmein43");
        assertFalse(change.findViewById(R.id.submit_button).isEnabled());
    }

    /** Signs in through the sign-in screen; true if it let the user in. */
    private static boolean signsIn(String password) {
        // Both must hold: a screen that stays open, or closes with any other result code, counts
        // as a refusal.
        SignInActivity signIn = launch(SignInActivity.class);
        type(signIn, R.id.email_editText, EMAIL);
        type(signIn, R.id.password_editText, password);
        tap(signIn, R.id.sign_in_button);
        return signIn.isFinishing() && shadowOf(signIn).getResultCode() == Activity.RESULT_OK;
    }
}
