/*
 * Keeps login state entirely in the shared preferences service, and a consumer counts as logged in
 * exactly while a stored user exists. Logging in stores the user, the profile and the username as
 * primary email. The update methods read the stored user, change one field and write it back, and
 * do nothing when no one is logged in. Logging out clears the menu cache and both stored objects.
 */
package com.brideza.walletmaster.service;

import android.util.Log;

import com.brideza.walletmaster.domain.ConsumerProfile;
import com.brideza.walletmaster.domain.ConsumerUser;
import com.brideza.walletmaster.domain.Password;

public class AuthenticationServiceAPIImpl extends AbstractServiceAPIImpl implements AuthenticationService {
    private final String TAG = getClass().getName();


    @Override
    public void logConsumerIn(ConsumerUser user, ConsumerProfile profile) {
        Log.v(TAG, "logConsumerIn(...)");
        HaloServices.getInstance().getPreferencesService().setUser(user);
        HaloServices.getInstance().getPreferencesService().setProfile(profile);
        // The username doubles as the primary email address, so it is copied there on login and
        // again in updateUsername.
        HaloServices.getInstance().getPreferencesService().setPrimaryEmailAddress(user.getUsername());
    }

    @Override
    public void updateUsername(String username) {
        Log.v(TAG, "updateUsername(...)");
        ConsumerUser user = HaloServices.getInstance().getPreferencesService().getUser();
        if (user != null) {
            user.setUsername(username);
            HaloServices.getInstance().getPreferencesService().setUser(user);
            HaloServices.getInstance().getPreferencesService().setPrimaryEmailAddress(user.getUsername());
        }
    }

    @Override
    public void updatePassword(String password) {
        Log.v(TAG, "updatePassword(...)");
        ConsumerUser user = HaloServices.getInstance().getPreferencesService().getUser();
        if (user != null) {
            user.setPassword(password);
            HaloServices.getInstance().getPreferencesService().setUser(user);
        }
    }

    /**
     * Only the String from password.getPassword() is stored on the user; the Password object
     * itself is not kept.
     */
    @Override
    public void updatePassword(Password password) {
        Log.v(TAG, "updatePassword(...)");
        ConsumerUser user = HaloServices.getInstance().getPreferencesService().getUser();
        if (user != null) {
            user.setPassword(password.getPassword());
            HaloServices.getInstance().getPreferencesService().setUser(user);
        }
    }

    @Override
    public void logConsumerOut() {
        Log.v(TAG, "logConsumerOut()");
        // Clearing the menu cache drops data fetched for the previous consumer; nulling the stored
        // user is what makes isLoggedIn() return false.
        HaloServices.getInstance().getMenuService().clearCache();
        HaloServices.getInstance().getPreferencesService().setUser(null);
        HaloServices.getInstance().getPreferencesService().setProfile(null);
    }

    @Override
    public ConsumerUser loggedInConsumer() {
        Log.v(TAG, "loggedInConsumer()");
        // Check if consumer is logged in via client-side cache            
        return HaloServices.getInstance().getPreferencesService().getUser();
    }

    @Override
    public boolean isLoggedIn() {
        Log.v(TAG, "isLoggedIn()");
        return (loggedInConsumer() != null);
    }
}
