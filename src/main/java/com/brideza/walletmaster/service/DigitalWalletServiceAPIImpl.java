/*
 * Keeps an in-memory map from payment method id to encrypted string. The constructor loads the map
 * once from a JSON entry in shared preferences, and the whole map is rewritten after every put or
 * remove. Lookups read only the map, so they see writes made through this instance without
 * touching preferences.
 */
package com.brideza.walletmaster.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brideza.walletmaster.domain.PaymentMethod;
import com.brideza.walletmaster.domain.PaymentMethodData;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores the encrypted payment method data in the default shared preferences.
 */
@Deprecated
public class DigitalWalletServiceAPIImpl extends AbstractServiceAPIImpl implements DigitalWalletService {
    private final String TAG = getClass().getName();
    /**
     * Preference key under which the whole map is stored as one JSON object.
     */
    private static final String TENDER_KEY = "Brideza Mobile PaymentMethods";
    private Map<Long, String> encryptedPaymentData;


    public DigitalWalletServiceAPIImpl() {
        Log.v(TAG, "DigitalWalletServiceAPIImpl");
        // HaloMobileLib.initialize must have run already, since the context comes from its shared
        // instance.
        Context ctx = HaloMobileLib.getLib().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String jsonString = prefs.getString(TENDER_KEY, null);
        if (jsonString == null) {
            encryptedPaymentData = new HashMap<Long, String>();
        } else {
            // The TypeToken keeps the Long key type; Gson writes map keys as JSON strings, and
            // they are converted back to Long here.
            encryptedPaymentData = new Gson().fromJson(jsonString, new TypeToken<Map<Long, String>>() {
            }.getType());
        }
    }

    @Deprecated
    private void saveEncryptedPaymentMethodData() {
        Log.v(TAG, "saveEncryptedPaymentMethodData(...)");
        Context ctx = HaloMobileLib.getLib().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // commit() writes synchronously and blocks until the whole map is persisted.
        prefs.edit().putString(TENDER_KEY, new Gson().toJson(encryptedPaymentData)).commit();
    }

    @Override
    @Deprecated
    public void setEncryptedData(String encryptedData, Long paymentMethodId) {
        Log.v(TAG, "setEncryptedData(...)");
        encryptedPaymentData.put(paymentMethodId, encryptedData);
        saveEncryptedPaymentMethodData();
    }

    @Override
    @Deprecated
    public void deleteEncryptedData(Long paymentMethodId) {
        Log.v(TAG, "deleteEncryptedData(...)");
        encryptedPaymentData.remove(paymentMethodId);
        saveEncryptedPaymentMethodData();
    }

    @Override
    @Deprecated
    public PaymentMethodData getEncryptedData(PaymentMethod paymentMethod) {
        Log.v(TAG, "getEncryptedData(...)");
        return getEncryptedData(paymentMethod.getId());
    }

    @Override
    @Deprecated
    public PaymentMethodData getEncryptedData(Long paymentMethodId) {
        Log.v(TAG, "getEncryptedData(paymentMethodId)");
        String encryptedData = encryptedPaymentData.get(paymentMethodId);
        // An id with no entry gives null rather than an empty PaymentMethodData.
        return (encryptedData == null) ? null : new PaymentMethodData(encryptedData, paymentMethodId);
    }


}
