/*
 * Declares store lookups and favorite-store management as asynchronous operations whose results
 * come back through the nested delegate, plus one synchronous call that lists pickup times for a
 * store. Each delegate callback pairs its result with a DataError, so a receiver checks both.
 * Extending the partial delegate lets a caller override only the callbacks it needs, since the
 * rest are empty.
 */
package com.brideza.walletmaster.service;

import android.content.Context;
import android.location.Location;

import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.domain.StoreCard;

import java.util.List;

public interface StoreService {
    public interface StoreServiceDelegate {
        /**
         * filterString is handed back with the results, so the receiver can tell which search they
         * belong to.
         */
        public void didFindStores(List<Store> stores, String filterString, DataError dataError);

        public void didFindFavoriteStores(List<StoreCard> stores, DataError dataError);

        public void didUpdateFavoriteStores(List<StoreCard> stores, DataError dataError);
    };

    public abstract class PartialStoreServiceDelegate implements StoreServiceDelegate {
        public void didFindStores(List<Store> stores, String filterString, DataError dataError) { }

        public void didFindFavoriteStores(List<StoreCard> stores, DataError dataError) { }

        public void didUpdateFavoriteStores(List<StoreCard> favoriteStores, DataError dataError) { }
    };

    public void findStores(Context context, Location location, String filterString, StoreServiceDelegate delegate);
    public void findFavoriteStores(Context context, StoreServiceDelegate delegate);
    public void deleteFavoriteStore(Context context, Store store, StoreServiceDelegate delegate);
    public void addFavoriteStore(Context context, Store store, StoreServiceDelegate delegate);
    public void updateFavoriteStores(Context context, List<StoreCard> favoriteStores, StoreServiceDelegate delegate);

    public List<String> getPickUpHours(Store store);
}
