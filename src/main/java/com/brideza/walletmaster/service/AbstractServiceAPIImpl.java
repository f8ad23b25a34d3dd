/*
 * Base class for the API-backed services. processError takes a DataError from a data callback and,
 * only when its id equals ERROR_UNAUTHORIZED, logs the consumer out through the shared
 * authentication service.
 */
package com.brideza.walletmaster.service;

import android.util.Log;

import com.brideza.walletmaster.dao.DataError;

public class AbstractServiceAPIImpl {
    /**
     * Holds the runtime subclass name, so log lines carry the concrete service's class.
     */
    private final String TAG = getClass().getName();

    public AbstractServiceAPIImpl() {
    }

    public void processError(DataError error) {
        if (error == null) {
            // Do nothing
        } else if (error.getErrorId() == null) {
            // Do nothing

        } else if (!error.getErrorId().equals(DataError.ERROR_UNAUTHORIZED)) {
            // Do nothing

        } else {
            Log.e(TAG, "Unauthorized: " + error.getErrorId() + ". Logging user out...");
            HaloServices.getInstance().getAuthenticationService().logConsumerOut();
        }
    }
}
