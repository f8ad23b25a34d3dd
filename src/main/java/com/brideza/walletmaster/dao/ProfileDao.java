/*
 * Declares the profile calls: fetch, create, update, password change and forgotten-password
 * request, each reporting its outcome through a DataCallback.
 */
package com.brideza.walletmaster.dao;

import android.content.Context;

import com.brideza.walletmaster.domain.ConsumerProfile;
import com.brideza.walletmaster.domain.Password;

public interface ProfileDao {

    void getProfile(Context context, DataCallback callback);

    void createProfile(Context context, ConsumerProfile profile, DataCallback callback);

    void updateProfile(Context context, ConsumerProfile profile, DataCallback callback);

    void changePassword(Context context, Password password, DataCallback callback);

    /**
     * Takes only an email, with no profile object.
     */
    void submitForgotPassword(Context context, String email, DataCallback callback);

}
