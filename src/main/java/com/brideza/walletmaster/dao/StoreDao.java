/*
 * Declares store lookups by location or keyword and management of the profile's favorite stores,
 * either as a whole list or one store at a time. Each call reports its outcome through a
 * DataCallback.
 */
package com.brideza.walletmaster.dao;

import android.content.Context;
import android.location.Location;

import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.domain.StoreCard;

import java.util.List;

public interface StoreDao {

	void findStores(Context context, Location location, String keyword, DataCallback callback);
	
	void findFavoriteStores(Context context, DataCallback callback);
	
    void updateFavoriteStores(Context context, List<StoreCard> storeCards, DataCallback callback);

    void addFavoriteStore(Context context, Store store, DataCallback callback);
    void deleteFavoriteStore(Context context, Store store, DataCallback callback);


	
}
