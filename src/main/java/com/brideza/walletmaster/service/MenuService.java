/*
 * Asynchronous menu lookups for a store, plus a way to drop cached menu data. Results arrive
 * through a MenuServiceDelegate callback that carries the data object and a DataError.
 * PartialMenuServiceDelegate gives empty versions of both callbacks, so callers override only the
 * one they need.
 */
package com.brideza.walletmaster.service;

import android.content.Context;

import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.MenuCategory;
import com.brideza.walletmaster.domain.MenuLineItem;
import com.brideza.walletmaster.domain.MenuLineItemWithModifiers;
import com.brideza.walletmaster.domain.Store;

import java.util.List;

public interface MenuService {
    void findTopLevelMenuCategories(Context context, Store store, MenuServiceDelegate delegate);
    
    void findMenuLineItemWithModifiers(Context context, Store store, MenuLineItem menuLineItem, MenuServiceDelegate menuServiceDelegate);

    /**
     * Remove any cached menu data
     */
    void clearCache();

    interface MenuServiceDelegate {
        void didFindTopLevelMenuCategories(List<MenuCategory> topLevelMenuCategories, DataError error); 
        
        /**
         * Note the lowercase f in didfind; implementations must use this exact name.
         */
        void didfindMenuLineItemWithModifiers(MenuLineItemWithModifiers menuLineItemWithModifiers, DataError error);
    }
    abstract class PartialMenuServiceDelegate implements MenuServiceDelegate {
        public void didFindTopLevelMenuCategories(List<MenuCategory> topLevelMenuCategories, DataError error){
            // Do nothing
        }

        public void didfindMenuLineItemWithModifiers(MenuLineItemWithModifiers menuLineItemWithModifiers, DataError error) {
            // Do nothing
        }
    }
}
