/*
 * Checks that the store service reports a store reply it cannot read as exactly one failure per
 * request, with no store list. The test first saves store 1 as a favourite so that the favourite
 * requests return the broken store too. It then makes three requests that share one delegate and
 * counts the errors that delegate collects.
 */
package com.brideza.walletmaster.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.brideza.walletmaster.ScreenTestBase;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.domain.StoreCard;
import com.brideza.walletmaster.utils.FavoriteStoreManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's store service against the backend replacement. */
public class StoreServiceTest extends ScreenTestBase {

    /** A store the app can't read makes each store reply unreadable: each request reports one failure. */
    @Test
    public void anUnreadableStoreReplyIsReportedOnceAsAFailure() {
        signIn();
        // The store in the backend's data is changed before any request, so every reply that
        // includes store 1 carries the text "soon" in that field.
        backend.stores().get(1L).addProperty("orderPrepTimeMin", "soon");
        Context app = RuntimeEnvironment.getApplication();
        Store store = new Store();
        store.setStoreId(1L);
        // Saved as the app saves a favourite: with no delegate.
        FavoriteStoreManager.getInstance().setFavorite(app, store, true);
        // The settle call lets the delegate-less save reach the backend; the next line confirms
        // store 1 is on the signed-in user's favourite list.
        settle();
        assertEquals(Arrays.asList(1L), backend.favoriteStores(EMAIL));

        final List<DataError> errors = new ArrayList<>();
        // Each callback asserts a null list and records its error, so a request reported twice
        // pushes the count past three.
        StoreService.PartialStoreServiceDelegate delegate = new StoreService.PartialStoreServiceDelegate() {
            @Override
            public void didFindStores(List<Store> stores, String filterString, DataError dataError) {
                assertNull(stores);
                errors.add(dataError);
            }

            @Override
            public void didFindFavoriteStores(List<StoreCard> stores, DataError dataError) {
                assertNull(stores);
                errors.add(dataError);
            }

            @Override
            public void didUpdateFavoriteStores(List<StoreCard> favoriteStores, DataError dataError) {
                assertNull(favoriteStores);
                errors.add(dataError);
            }
        };
        StoreService service = HaloServices.getInstance().getStoreService();
        service.findStores(app, null, null, delegate);
        service.findFavoriteStores(app, delegate);
        service.updateFavoriteStores(app, FavoriteStoreManager.getInstance().getCards(), delegate);
        settleUntil("three replies", () -> errors.size() >= 3);
        // settleUntil stops at three or more errors; checking for exactly three catches any extra
        // report delivered by then.
        assertEquals(3, errors.size());
        for (DataError error : errors) assertEquals(DataError.ERROR_UNKNOWN, error.getErrorId());
    }
}
