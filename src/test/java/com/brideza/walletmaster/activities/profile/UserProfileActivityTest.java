/*
 * Exercises the account screen: after signIn it reads the profile fields and the version row, then
 * logs out. Home must react to the returned result with a toast and by starting the tour, and a
 * fresh tour must no longer forward to home. The second test clicks the feedback row and inspects
 * the mailto intent it starts. It then turns on Robolectric's activity check so the same click
 * finds no handler and must toast instead. Rows are located by position inside a section layout
 * through row.
 */
package com.brideza.walletmaster.activities.profile;

import static com.brideza.walletmaster.activities.profile.SignInActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.ScreenTestBase;
import com.brideza.walletmaster.activities.LandingWebPageActivity;
import com.brideza.walletmaster.activities.welcometour.WelcomeTourActivity;
import com.brideza.walletmaster.service.HaloServices;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** My account: the profile shown, sending feedback, and logging out. */
public class UserProfileActivityTest extends ScreenTestBase {

    @Test
    public void myAccountShowsTheProfileAndLogOutReturnsToTheTour() {
        signIn();
        LandingWebPageActivity home = launch(LandingWebPageActivity.class);
        click(home, R.id.my_account_button);
        UserProfileActivity account = follow(home, UserProfileActivity.class);

        assertEquals("Jane Doe", text(account, R.id.profile_name));
        assertEquals(EMAIL, text(account, R.id.profile_email));
        assertEquals("604-555-0199", text(account, R.id.profile_phone));
        // The version value is read from the child with id text inside the first row after the
        // section's header.
        assertEquals("2.7.0", ((TextView) row(account, R.id.section_version, 1).findViewById(R.id.text)).getText().toString());

        tap(account, R.id.btn_log_out);
        assertFalse(HaloServices.getInstance().getAuthenticationService().isLoggedIn());
        // Whatever result code the account screen set on logout is handed to home by hand, since
        // Robolectric does not deliver results between activities.
        shadowOf(home).receiveResult(account.getIntent(), shadowOf(account).getResultCode(), null);
        assertEquals("You have been signed out.", ShadowToast.getTextOfLatestToast());
        follow(home, WelcomeTourActivity.class);

        // Launching the app again shows the tour, not home.
        WelcomeTourActivity tour = launch(WelcomeTourActivity.class);
        // Nothing started right after launch means the tour did not send a signed-out user on to
        // home.
        assertNull(shadowOf(tour).getNextStartedActivity());
        assertEquals(View.VISIBLE, tour.findViewById(R.id.sign_in_button).getVisibility());
    }

    @Test
    public void sendFeedbackOpensAnEmailWithTheAppAndDeviceLines() {
        signIn();
        UserProfileActivity account = launch(UserProfileActivity.class);
        View sendFeedback = row(account, R.id.section_feedback, 1);
        sendFeedback.performClick();

        Intent mail = shadowOf(account).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("feedback@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("Feedback - WalletMaster", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The expected body is assembled from the same Build fields the device reports at run
        // time, so it holds on any emulated device.
        assertEquals("App details:\nWalletMaster - 2.7.0 | Android - " + Build.VERSION.RELEASE + " | "
                + Build.MANUFACTURER + " " + Build.MODEL + " | 1\nYour feedback:\n\n", mail.getStringExtra(Intent.EXTRA_TEXT));

        // Without an e-mail app the user is told so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        sendFeedback.performClick();
        assertEquals("No email app installed.", ShadowToast.getTextOfLatestToast());
    }

    /** The index-th row of a profile section (the header is row 0). */
    private static View row(Activity account, int section, int index) {
        // getChildAt returns null for an index past the last row, so a missing row shows up as a
        // NullPointerException in the caller rather than as an assertion.
        return ((ViewGroup) account.findViewById(section)).getChildAt(index);
    }
}
