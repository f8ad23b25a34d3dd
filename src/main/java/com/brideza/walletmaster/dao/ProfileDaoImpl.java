/*
 * Wraps the profile endpoints of the remote API. Fetching the profile goes through the inherited
 * findObjects with the NEVER cache policy. Create, update, password change and forgotten-password
 * each send one AsyncRequest and pass the Response's error and raw body straight to the caller's
 * DataCallback.
 */
package com.brideza.walletmaster.dao;

import android.content.Context;
import android.util.Log;

import com.brideza.walletmaster.domain.ConsumerProfile;
import com.brideza.walletmaster.domain.Password;

import java.util.HashMap;
import java.util.Map;

/**
 * Each call hands the caller (error, body), and error is null only after a 2xx reply.
 */
public class ProfileDaoImpl extends AbstractDaoAPIImpl implements ProfileDao {

    /**
     * Get and update share the singular "/profile" path and differ only in the request sent.
     * Create posts to the plural "/profiles".
     */
    private static String GET_PROFILE = "/profile";
    private static String CREATE_PROFILE = "/profiles";
    private static String UPDATE_PROFILE = "/profile";
    private static String FORGOT_PASSWORD = "/profiles/forgotPassword";
    private static String CHANGE_PASSWORD = "/profiles/changePassword";

    private final String TAG = this.getClass().getName();
    
    public ProfileDaoImpl() {
        
    }

    @Override
    public void getProfile(Context context, DataCallback callback) {
        Log.v(TAG, "getProfile(...)");
        // Uses the NEVER cache policy, as the store and payment method lookups do.
        findObjects(context, ProfileDaoImpl.GET_PROFILE, DataCache.DataCachePolicy.NEVER, callback);
    }

    @Override
    public void createProfile(final Context context, ConsumerProfile profile, final DataCallback callback) {
        Log.v(TAG, "createProfile(...)");
        
        AsyncRequest request = new AsyncRequest(context, ProfileDaoImpl.CREATE_PROFILE);

        // The ConsumerProfile object itself is the POST body.
        request.sendRequest(AsyncRequest.METHOD.POST, profile, new ResponseCallback() {
            @Override
            public void performCallback(Response response) {
                callback.performCallback(response.getError(), response.getOriginalResponse());
            }
        });

    }

    @Override
    public void changePassword(final Context context, Password password, final DataCallback callback) {
        Log.v(TAG, "changePassword(...)");
        
        AsyncRequest request = new AsyncRequest(context, ProfileDaoImpl.CHANGE_PASSWORD);
        
        // Sent as a PUT with the Password object as the body.
        request.sendRequest(AsyncRequest.METHOD.PUT, password, new ResponseCallback() {
            @Override
            public void performCallback(Response response) {
                callback.performCallback(response.getError(), response.getOriginalResponse());
            }
        });
    }

    @Override
    public void submitForgotPassword(final Context context, String email, final DataCallback callback) {
        Log.v(TAG, "submitForgotPassword(...)");
        
        // set parameters
        Map<String, String> params = new HashMap<String, String>();
        // The email goes under the key "username", not "email", and this one-entry map is the
        // whole body.
        params.put("username", email);

        AsyncRequest request = new AsyncRequest(context, ProfileDaoImpl.FORGOT_PASSWORD);
        
        request.sendRequest(AsyncRequest.METHOD.POST, params, new ResponseCallback() {
            @Override
            public void performCallback(Response response) {
                callback.performCallback(response.getError(), response.getOriginalResponse());
            }
        });
    }

    @Override
    public void updateProfile(final Context context, ConsumerProfile profile, final DataCallback callback) {
        Log.v(TAG, "updateProfile(...)");

        AsyncRequest request = new AsyncRequest(context, ProfileDaoImpl.UPDATE_PROFILE);
        
        // Uses the same path as getProfile, but sends a PUT with the whole ConsumerProfile as the
        // body.
        request.sendRequest(AsyncRequest.METHOD.PUT, profile, new ResponseCallback() {
            @Override
            public void performCallback(Response response) {
                callback.performCallback(response.getError(), response.getOriginalResponse());
            }
        });
    }

}
