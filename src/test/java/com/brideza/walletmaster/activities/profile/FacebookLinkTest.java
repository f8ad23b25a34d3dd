/*
 * Covers the Facebook rows of My account's Social Networks section. Linking keeps the access token
 * with its permissions and flips the row to Unlink; unlinking asks first, then forgets the token
 * and turns the server's auto-share flag off; the switch writes that flag through a profile
 * update. Rows are found by index inside the section, with the header at 0, the link row at 1 and
 * the switch row at 2. State is checked both in the app's preferences and in the backend's stored
 * profile, so each test sees both sides agree.
 */
package com.brideza.walletmaster.activities.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.ScreenTestBase;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.PreferencesService;
import com.facebook.login.LoginManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** My account's Social Networks rows: link and unlink Facebook, and the auto-share switch. */
public class FacebookLinkTest extends ScreenTestBase {

    private static PreferencesService prefs() {
        return HaloServices.getInstance().getPreferencesService();
    }

    /** The index-th row of the Social Networks section (the header is row 0). */
    private static View row(UserProfileActivity account, int index) {
        return ((ViewGroup) account.findViewById(R.id.section_social_networks)).getChildAt(index);
    }

    private static String rowText(UserProfileActivity account, int index) {
        return ((TextView) row(account, index).findViewById(R.id.text)).getText().toString();
    }

    /**
     * Reads the flag from the backend's copy of the profile, so assertions see what the server
     * kept.
     */
    private boolean serverAutoShare() {
        return backend.profile(EMAIL).get("fbAllowAutoShare").getAsBoolean();
    }

    private static Switch autoShareSwitch(UserProfileActivity account) {
        // The switch lives in row 2, below the link row.
        return row(account, 2).findViewById(R.id.switch_toggle);
    }

    /** Flips the auto-share switch and waits until the server's answer is kept. */
    private static void autoShare(UserProfileActivity account, boolean on) {
        autoShareSwitch(account).setChecked(on);
        // Waiting on the profile kept in preferences, and not on the switch, ties the wait to the
        // update's answer being stored.
        settleUntil("the profile update", () -> prefs().getProfile().isFbAllowAutoShare() == on);
    }

    /** Opens My account and links Facebook through its row. */
    private UserProfileActivity linked() {
        UserProfileActivity account = launch(UserProfileActivity.class);
        // The row must read Link before the click, so the helper fails if the account is already
        // linked.
        assertEquals("Link to Facebook", rowText(account, 1));
        row(account, 1).performClick();
        // The settle lets the login finish and the row redraw before callers assert.
        settle();
        return account;
    }

    @Test
    public void linkToFacebookKeepsTheTokenAndOffersUnlink() {
        signIn();
        UserProfileActivity account = linked();

        assertEquals("Facebook account linked.", ShadowToast.getTextOfLatestToast());
        // The kept token carries the login's user id and the publish_actions permission.
        assertEquals(LoginManager.USER_ID, prefs().getFbAccessToken().getUserId());
        assertTrue(prefs().getFbAccessToken().getPermissions().contains("publish_actions"));
        // Three children: the header, the link row and the switch row.
        assertEquals(3, ((ViewGroup) account.findViewById(R.id.section_social_networks)).getChildCount());
        assertEquals("Unlink Facebook", rowText(account, 1));
        // A new visit still shows the account linked.
        assertEquals("Unlink Facebook", rowText(launch(UserProfileActivity.class), 1));
    }

    @Test
    public void unlinkFacebookAsksThenForgetsTheTokenAndStopsAutoSharing() {
        signIn();
        UserProfileActivity account = linked();
        // Auto-share is turned on first so the unlink can be seen turning it off.
        autoShare(account, true);
        assertTrue(serverAutoShare());

        row(account, 1).performClick();
        settle();
        assertEquals("Unlink your Facebook account?", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling with the negative button leaves the token in place.
        assertNotNull(prefs().getFbAccessToken());

        row(account, 1).performClick();
        settle();
        // The log is cleared just before confirming, so entry 0 for GraphRequest is the
        // permissions DELETE sent by the unlink.
        ShadowLog.clear();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Unlinking also clears auto-share, so the wait ends once the profile update turning it
        // off is stored.
        settleUntil("the profile update", () -> !prefs().getProfile().isFbAllowAutoShare());
        assertEquals("DELETE me/permissions null", ShadowLog.getLogsForTag("GraphRequest").get(0).msg);
        assertTrue(ShadowToast.showedToast("Done"));
        assertNull(prefs().getFbAccessToken());
        assertFalse(serverAutoShare());
        assertEquals("Link to Facebook", rowText(account, 1));
        assertFalse(autoShareSwitch(account).isChecked());
    }

    @Test
    public void theAutoShareSwitchSetsTheServersFlag() {
        signIn();
        UserProfileActivity account = launch(UserProfileActivity.class);
        assertEquals("Auto-share on Facebook", rowText(account, 2));
        assertFalse(autoShareSwitch(account).isChecked());

        autoShare(account, true);
        assertTrue(serverAutoShare());
        assertEquals("Profile updated.", ShadowToast.getTextOfLatestToast());
        // A freshly launched My account reads the stored flag, so its switch starts checked.
        assertTrue(autoShareSwitch(launch(UserProfileActivity.class)).isChecked());

        autoShare(account, false);
        assertFalse(serverAutoShare());
    }
}
