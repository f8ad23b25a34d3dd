/*
 * Checks forgot-password from the sign-in screen: an unknown email gets a not-found dialog and
 * sends nothing, while EMAIL gets a confirmation and a recorded email addressed to it, and the
 * screen closes only once that dialog is acknowledged.
 */
package com.brideza.walletmaster.activities.profile;

import static com.brideza.walletmaster.activities.profile.SignInActivityTest.tap;
import static com.brideza.walletmaster.activities.profile.SignInActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.ScreenTestBase;

import org.junit.Test;

/** Forgot password, from the sign-in screen. */
public class ForgotPasswordActivityTest extends ScreenTestBase {

    @Test
    public void anUnknownEmailIsNotFoundAndAKnownOneGetsTheEmail() {
        SignInActivity signIn = launch(SignInActivity.class);
        click(signIn, R.id.forgot_password_textView);
        ForgotPasswordActivity forgot = follow(signIn, ForgotPasswordActivity.class);

        type(forgot, R.id.email_editText, "nobody@example.com");
        tap(forgot, R.id.reset_password_button);
        assertEquals("No account uses that email.", dialogMessage());
        // The backend records no email for the unknown address.
        assertTrue(backend.emails().isEmpty());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        type(forgot, R.id.email_editText, EMAIL);
        tap(forgot, R.id.reset_password_button);
        assertEquals("Check your email to reset your password.", dialogMessage());
        // Entry 0 of the recorded emails is the reset mail, addressed to EMAIL.
        assertEquals(EMAIL, backend.emails().get(0).get("to").getAsString());
        // The screen stays open until the dialog's positive button is clicked.
        assertFalse(forgot.isFinishing());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(forgot.isFinishing());
    }
}
