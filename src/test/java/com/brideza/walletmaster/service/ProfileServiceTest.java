/*
 * Tests the profile service against the backend replacement: creating a profile, signing in with
 * right and wrong passwords, and refusing an email that is already registered. Delegate callbacks
 * write into the shared result slots, and settleUntil runs the looper until the expected callback
 * has fired. fetchProfile reuses the same slots, so each read of result sees only the latest
 * callback.
 */
package com.brideza.walletmaster.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brideza.walletmaster.ScreenTestBase;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.ConsumerProfile;
import com.brideza.walletmaster.domain.ConsumerUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The app's own service layer against the backend replacement. */
public class ProfileServiceTest extends ScreenTestBase {

    /**
     * Slot 0 holds the profile a callback gave and slot 1 its DataError; both are overwritten by
     * every later callback in the same test.
     */
    private final Object[] result = new Object[2];

    @Test
    public void aCreatedProfileSignsInAndAWrongPasswordFails() {
        HaloServices services = HaloServices.getInstance();
        ConsumerProfile profile = new ConsumerProfile();
        profile.setFirstName("Sam");
        profile.setLastName("Lee");
        profile.setEmailAddress("sam@example.com");
        profile.setPassword("secret1");
        services.getProfileService().createProfile(RuntimeEnvironment.getApplication(), profile,
                new ProfileService.PartialProfileServiceDelegate() {
                    @Override
                    public void createdProfile(ConsumerProfile created, DataError error) {
                        result[0] = created;
                        result[1] = error;
                    }
                });
        // This waits for either slot, so a failed create still ends the wait, with its error in
        // slot 1.
        settleUntil("the new profile", () -> result[0] != null || result[1] != null);
        ConsumerProfile created = (ConsumerProfile) result[0];
        assertNull(result[1]);
        assertNotNull(created.getProfileId());
        // Looking up the profile on the backend shows the server stored it, not only that the app
        // got a reply.
        assertNotNull(backend.profile("sam@example.com"));

        signIn("sam@example.com", "secret1");
        assertTrue(services.getAuthenticationService().isLoggedIn());
        assertEquals("Sam Lee", fetchProfile().getFullname());

        // No delegate is passed; the failed login is checked through fetchProfile, which is
        // expected to get no profile and a 401 status.
        services.getAuthenticationService().logConsumerIn(new ConsumerUser("sam@example.com", "wrong"), null);
        assertNull(fetchProfile());
        // Slot 1 now holds the error from fetchProfile's gotProfile callback, not anything from
        // the login call.
        assertEquals(Integer.valueOf(401), ((DataError) result[1]).getStatusCode());
    }

    @Test
    public void theSameEmailCannotJoinTwice() {
        ConsumerProfile profile = new ConsumerProfile();
        profile.setFirstName("Jane");
        profile.setLastName("Again");
        // EMAIL from ScreenTestBase must already be registered on the backend, since the expected
        // answer is a 409 conflict.
        profile.setEmailAddress(EMAIL);
        profile.setPassword("another1");
        HaloServices.getInstance().getProfileService().createProfile(RuntimeEnvironment.getApplication(), profile,
                new ProfileService.PartialProfileServiceDelegate() {
                    @Override
                    public void createdProfile(ConsumerProfile created, DataError error) {
                        result[0] = created;
                        result[1] = error;
                    }
                });
        settleUntil("the refusal", () -> result[1] != null);
        assertNull(result[0]);
        assertEquals(Integer.valueOf(409), ((DataError) result[1]).getStatusCode());
        assertFalse(HaloServices.getInstance().getAuthenticationService().isLoggedIn());
    }

    private ConsumerProfile fetchProfile() {
        // The done flag is needed because the slots may still hold values from an earlier
        // callback, and a failed fetch leaves slot 0 null.
        final boolean[] done = new boolean[1];
        HaloServices.getInstance().getProfileService().getProfile(RuntimeEnvironment.getApplication(),
                new ProfileService.PartialProfileServiceDelegate() {
                    @Override
                    public void gotProfile(ConsumerProfile profile, DataError error) {
                        result[0] = profile;
                        result[1] = error;
                        done[0] = true;
                    }
                });
        settleUntil("the profile", () -> done[0]);
        return (ConsumerProfile) result[0];
    }
}
