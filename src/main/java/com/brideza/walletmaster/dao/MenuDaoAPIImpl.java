/*
 * Implements MenuDao by filling store and product ids into service paths and fetching them through
 * findObjects with the default ALWAYS policy, so repeated lookups of one path are answered from
 * the shared cache.
 */
package com.brideza.walletmaster.dao;

import android.content.Context;
import android.util.Log;

import com.brideza.walletmaster.domain.MenuLineItem;
import com.brideza.walletmaster.domain.Store;

public class MenuDaoAPIImpl extends AbstractDaoAPIImpl implements MenuDao {

	private final String TAG = this.getClass().getName();
	private static String RETRIEVE_MENU = "/stores/%qi/categories";
	private static String RETRIEVE_MODIFIERS = "/stores/%qi/menuItems/%qi";

	public MenuDaoAPIImpl() {}

	@Override
	public void clearCache() {
		// Clears the whole shared DataCache, objects and responses alike, not only menu entries.
		DataCache.getInstance().clearCache();
	}

	@Override
	public void findTopLevelMenuCategories(final Context context, final Store store, final DataCallback callback) {
		Log.v(TAG, "findTopLevelMenuCategories(...)");
		String path = pathWithIds(RETRIEVE_MENU, store.getStoreId());
		findObjects(context, path, callback);
	}

	@Override
	public void findMenuLineItemWithModifiers(final Context context, final Store store, final MenuLineItem menuLineItem, final DataCallback callback) {
		Log.v(TAG, "findMenuLineItemWithModifiers(...)");
		// Store 12 and product 34 give "/stores/12/menuItems/34".
		String path = pathWithIds(RETRIEVE_MODIFIERS, store.getStoreId(), menuLineItem.getProduct().getProductId());
		findObjects(context, path, callback);
	}

}
