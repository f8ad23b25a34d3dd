/*
 * Contract for loading a store's top-level menu categories and one menu item's modifiers through a
 * DataCallback, and for clearing cached data.
 */
package com.brideza.walletmaster.dao;

import android.content.Context;

import com.brideza.walletmaster.domain.MenuLineItem;
import com.brideza.walletmaster.domain.Store;

public interface MenuDao {

	void findTopLevelMenuCategories(Context context, Store store, DataCallback callback);

	void findMenuLineItemWithModifiers(Context context, Store store, MenuLineItem menuLineItem, DataCallback callback);

	void clearCache();
}
