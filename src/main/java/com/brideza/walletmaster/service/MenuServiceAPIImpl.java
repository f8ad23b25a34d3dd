/*
 * Wraps a MenuDao. Each lookup passes a DataCallback to the DAO. That callback checks the error
 * for an unauthorized response, parses the JSON response with Gson, and hands the result and the
 * error to the delegate. If parsing fails, the result is left null, and an ERROR_UNKNOWN error is
 * supplied when the DAO gave none.
 */
package com.brideza.walletmaster.service;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.brideza.walletmaster.dao.DataCallback;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.dao.MenuDao;
import com.brideza.walletmaster.dao.MenuDaoAPIImpl;
import com.brideza.walletmaster.domain.MenuCategory;
import com.brideza.walletmaster.domain.MenuLineItem;
import com.brideza.walletmaster.domain.MenuLineItemWithModifiers;
import com.brideza.walletmaster.domain.Store;

import java.lang.reflect.Type;
import java.util.List;

public class MenuServiceAPIImpl extends AbstractServiceAPIImpl implements MenuService {
    private final String TAG = getClass().getName();
    /**
     * Each service instance owns its own DAO, and clearCache acts on this DAO.
     */
    private MenuDao dao = new MenuDaoAPIImpl();


    @Override
    public void findTopLevelMenuCategories(Context context, Store store, final MenuServiceDelegate delegate) {
        Log.v(TAG, "findTopLevelMenuCategories(...)");
        dao.findTopLevelMenuCategories(context, store, new DataCallback() {
            @Override
            public void performCallback(DataError error, String responseText) {
                // Runs first, so an unauthorized error logs the consumer out before the delegate
                // hears of it; parsing still goes ahead on whatever text came back.
                processError(error);
                List<MenuCategory> menuCategories = null;
                Gson gson = new GsonBuilder().create();
                Type listType = new TypeToken<List<MenuCategory>>() {
                }.getType();
                try {
                    // A null responseText makes Gson return null without throwing, so no
                    // ERROR_UNKNOWN is added in that case.
                    menuCategories = gson.fromJson(responseText, listType);
                } catch (Exception e) {
                    // menuCategories stays null and is reported below
                    Log.e(TAG, e.getMessage());
                    // An existing DAO error is kept rather than being replaced by the parse
                    // failure.
                    if (error == null) error = new DataError(0, DataError.ERROR_UNKNOWN, e.getMessage());
                }

                // A null delegate is allowed; the result is then discarded, though a logout from
                // processError still happens.
                if (delegate != null) {
                    delegate.didFindTopLevelMenuCategories(menuCategories, error);
                }
            }
        });
    }

    @Override
    public void findMenuLineItemWithModifiers(Context context, Store store, MenuLineItem menuLineItem,
                                              final MenuServiceDelegate delegate) {
        Log.v(TAG, "findMenuLineItemWithModifiers(...)");
        Log.d(TAG, "store: " + store);
        Log.d(TAG, "menuLineItem: " + menuLineItem);
        dao.findMenuLineItemWithModifiers(context, store, menuLineItem, new DataCallback() {
            @Override
            public void performCallback(DataError error, String responseText) {
                processError(error);
                MenuLineItemWithModifiers menuLineItemWithModifiers = null;
                Gson gson = new GsonBuilder().create();
                try {
                    // Parses a single object rather than a list, so no TypeToken is needed.
                    menuLineItemWithModifiers = gson.fromJson(responseText, MenuLineItemWithModifiers.class);

                }catch(Exception e){
                    // menuLineItemWithModifiers stays null and is reported below
                    Log.e(TAG, e.getMessage());
                    if (error == null) error = new DataError(0, DataError.ERROR_UNKNOWN, e.getMessage());
                }
                Log.d(TAG, "menuLineItemWithModifiers: " + menuLineItemWithModifiers);
                if (delegate != null) {
                    delegate.didfindMenuLineItemWithModifiers(menuLineItemWithModifiers, error);
                }
            }
        });
    }

    @Override
    public void clearCache() {
        Log.v(TAG, "clearCache(...)");
        dao.clearCache();
    }


}
