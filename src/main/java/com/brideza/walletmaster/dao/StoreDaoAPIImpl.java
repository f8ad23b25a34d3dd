/*
 * Wraps the store search and favorite store endpoints. Searching and listing favorites go through
 * the inherited findObjects with the NEVER cache policy. The three favorite changes each send one
 * AsyncRequest to the same store cards path and relay the Response's error and raw body to the
 * caller. They differ in HTTP method and body: a single store id, a list of id and position pairs,
 * or a query parameter.
 */
package com.brideza.walletmaster.dao;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.domain.StoreCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreDaoAPIImpl extends AbstractDaoAPIImpl implements StoreDao {

    private static final String RETRIEVE_STORES = "/stores";
    /**
     * This path serves listing, adding, replacing and deleting favorites alike.
     */
    private static final String GET_STORE_CARDS = "/storeCards";
    private final String TAG = this.getClass().getName();

    public StoreDaoAPIImpl() {

    }

    @Override
    public void findStores(Context context, Location location, String keyword, DataCallback callback) {
        Log.v(TAG, "findStores(...)");
        
        String url = StoreDaoAPIImpl.RETRIEVE_STORES;
        
    	Uri.Builder builder = new Uri.Builder();
		// With a location, the url gets "lat" and "lon" from String.valueOf of each double, for
		// example "/stores?lat=40.5&lon=-3.7&keyword=cafe". The builder percent-encodes the
		// keyword. With no location and no keyword, the path stays "/stores".
		if (location != null) {
			builder.appendQueryParameter("lat", String.valueOf(location.getLatitude()));
			builder.appendQueryParameter("lon", String.valueOf(location.getLongitude()));
		}
		if (keyword != null) {
			builder.appendQueryParameter("keyword", keyword);
		}
		Uri urlParams = builder.build();
		if (urlParams != null) {
			url += urlParams;
		}
		
    	findObjects(context, url, DataCache.DataCachePolicy.NEVER, callback);
    }

    

    @Override
    public void findFavoriteStores(Context context, DataCallback callback) {
        
        Log.v(TAG, "findFavoriteStores(...)");
        findObjects(context, StoreDaoAPIImpl.GET_STORE_CARDS, DataCache.DataCachePolicy.NEVER, callback);
    }
    
    @Override
	public void updateFavoriteStores(Context context, List<StoreCard> storeCards, final DataCallback callback) {
        Log.v(TAG, "updateFavoriteStores(...)");
        
        // set parameters
        AsyncRequest request = new AsyncRequest(context, StoreDaoAPIImpl.GET_STORE_CARDS);
        
        List<Map<String,Number>> newFavorites = new ArrayList<Map<String,Number>>();
        
        // Each card becomes a two-entry map of its store id and position, so three cards give a
        // list of three maps in card order. An empty card list sends an empty list.
        for (StoreCard card : storeCards) {
	        Map<String,Number> store = new HashMap<String,Number>();
	        store.put("storeId", card.getStore().getStoreId());
	        store.put("position", card.getPosition());
	        newFavorites.add(store);
        }
        
        Map<String,Object> params = new HashMap<String,Object>();
        // The whole list goes under the "stores" key, posted to the same path that
        // addFavoriteStore posts to.
        params.put("stores", newFavorites);
        
        request.sendRequest(AsyncRequest.METHOD.POST, params, new ResponseCallback() {
            @Override
            public void performCallback(Response response) {
                callback.performCallback(response.getError(), response.getOriginalResponse());
            }
        });
	}
    
	@Override
    public void addFavoriteStore(Context context, Store store, final DataCallback callback) {
        Log.v(TAG, "addFavoriteStore(...)");

        // set parameters
        AsyncRequest request = new AsyncRequest(context, StoreDaoAPIImpl.GET_STORE_CARDS);
        
        Map<String,Object> params = new HashMap<String,Object>();
        // The body holds only the store id, so store must be non-null.
        params.put("storeId", store.getStoreId());
        
        request.sendRequest(AsyncRequest.METHOD.POST, params, new ResponseCallback() {
            @Override
            public void performCallback(Response response) {
                callback.performCallback(response.getError(), response.getOriginalResponse());
            }
        });
    }

	@Override
    public void deleteFavoriteStore(Context context, Store store, final DataCallback callback) {
        Log.v(TAG, "deleteFavoriteStore(...)");

        String url = StoreDaoAPIImpl.GET_STORE_CARDS;

    	Uri.Builder builder = new Uri.Builder();
		// A null store sends the DELETE to the bare path with no storeId.
		if (store != null) {
			builder.appendQueryParameter("storeId", String.valueOf(store.getStoreId()));
		}
		Uri urlParams = builder.build();
		if (urlParams != null) {
			url += urlParams;
		}
        
        AsyncRequest request = new AsyncRequest(context, url);
        
        // The DELETE carries a null body, so the store is identified only by the query parameter.
        request.sendRequest(AsyncRequest.METHOD.DELETE, null, new ResponseCallback() {
            @Override
            public void performCallback(Response response) {
                callback.performCallback(response.getError(), response.getOriginalResponse());
            }
        });
    }

    
}
