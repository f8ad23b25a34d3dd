/*
 * Drives the sign-in screen through Robolectric: each test launches a screen, acts on views with
 * the type, tap and error helpers, and calls settle so queued work runs before asserting. The
 * first test starts at the tour and fails once with a wrong password. It then submits the right
 * one with the keyboard's Go key and hands the result back to the tour, which must then start
 * home. The second test checks that field errors disable the button and that the Go key does not
 * get past them. The helpers are static and package-visible, so UserProfileActivityTest reuses
 * tap.
 */
package com.brideza.walletmaster.activities.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.ScreenTestBase;
import com.brideza.walletmaster.activities.LandingWebPageActivity;
import com.brideza.walletmaster.activities.welcometour.WelcomeTourActivity;
import com.brideza.walletmaster.service.HaloServices;

import org.junit.Test;

/** Signing in from the tour, with the button or the keyboard's Go key. */
public class SignInActivityTest extends ScreenTestBase {

    @Test
    public void aWrongPasswordFailsAndTheRightOneGoesHome() {
        WelcomeTourActivity tour = launch(WelcomeTourActivity.class);
        click(tour, R.id.sign_in_button);
        SignInActivity signIn = follow(tour, SignInActivity.class);

        type(signIn, R.id.email_editText, EMAIL);
        type(signIn, R.id.password_editText, "not-my-password");
        tap(signIn, R.id.sign_in_button);
        assertEquals("Wrong email or password.", dialogMessage());
        assertFalse(HaloServices.getInstance().getAuthenticationService().isLoggedIn());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        // The keyboard's Go key submits as the button does.
        type(signIn, R.id.password_editText, PASSWORD);
        ((EditText) signIn.findViewById(R.id.password_editText)).onEditorAction(EditorInfo.IME_ACTION_GO);
        settle();
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());

        // Robolectric does not pass activity results between screens, so the sign-in screen's OK
        // is handed to the tour by hand; the tour is expected to react by starting home.
        shadowOf(tour).receiveResult(signIn.getIntent(), Activity.RESULT_OK, null);
        follow(tour, LandingWebPageActivity.class);
    }

    @Test
    public void theFormNeedsAnEmailAndAPasswordEvenFromTheGoKey() {
        SignInActivity signIn = launch(SignInActivity.class);
        type(signIn, R.id.email_editText, "jane.doe@");
        type(signIn, R.id.password_editText, "");
        assertEquals("Invalid email address", error(signIn, R.id.email_editText));
        assertEquals("Please enter your password", error(signIn, R.id.password_editText));
        assertFalse(signIn.findViewById(R.id.sign_in_button).isEnabled());

        ((EditText) signIn.findViewById(R.id.password_editText)).onEditorAction(EditorInfo.IME_ACTION_GO);
        settle();
        assertNull(dialogMessage());
        assertFalse(signIn.isFinishing());
    }

    /** Focuses the field and types into it; leaving the previous field runs its check. */
    static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        assertTrue("typed into a disabled field", field.isEnabled() && field.requestFocus());
        field.setText(text);
        settle();
    }

    static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        // getError is null when the field shows no error; otherwise it is turned into a String so
        // assertEquals can compare it with a plain literal.
        return error == null ? null : error.toString();
    }

    /** A user's tap: it fails on a disabled or hidden view. */
    static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("tapped a disabled or hidden view", shadowOf(view).checkedPerformClick());
        settle();
    }
}
