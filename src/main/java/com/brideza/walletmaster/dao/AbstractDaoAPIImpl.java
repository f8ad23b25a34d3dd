/*
 * Shared base for the API data-access classes. Subclasses fill id placeholders into a service path
 * with pathWithIds and pass it to findObjects. findObjects either answers from the shared
 * DataCache, keyed by that exact path, or sends a GET through AsyncRequest, then hands the error
 * and raw response text to the DataCallback.
 */
package com.brideza.walletmaster.dao;

import android.content.Context;
import android.util.Log;

public abstract class AbstractDaoAPIImpl {

	private final String TAG = this.getClass().getName();
	
	/**
	 * Creates a path by replacing the instances of "%qi", in order, with the ids.
	 * Only builds the paths with the ids given.
	 */
	protected String pathWithIds(final String path, final Long... ids) {
		Log.v(TAG, "pathWithIds(...)");
		String newPath = path;
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] != null) {
				// Each non-null id fills the first remaining placeholder, so ids must come in path
				// order: ("/stores/%qi/menuItems/%qi", 5, 9) gives "/stores/5/menuItems/9", while
				// (null, 9) gives "/stores/9/menuItems/%qi".
				newPath = newPath.replaceFirst("\\%qi", ids[i].toString());
			}
		}
		return newPath;
	}

	protected void findObjects(final Context context, final String path, final DataCallback callback) {
		findObjects(context, path, DataCache.DataCachePolicy.ALWAYS, callback);
	}

	protected void findObjects(final Context context, final String path, final DataCache.DataCachePolicy cachePolicy, final DataCallback callback) {
		Log.v(TAG, "findObjects(...)");
		Response response = null;
		if(cachePolicy == DataCache.DataCachePolicy.ALWAYS) {
			Log.d(TAG, "Retrieving response from cache");
			response = DataCache.getInstance().retrieveResponse(path);
		}
		if (response != null) {
			Log.d(TAG, "Response from cache: " + response.getOriginalResponse());
			callback.performCallback(response.getError(), response.getOriginalResponse());
		} else {
			Log.d(TAG, "Retrieving response from HTTP request: " + path);
			AsyncRequest request = new AsyncRequest(context, path);
			request.setCachePolicy(cachePolicy);
			// A cache hit calls back at once on the caller's thread. A fetched response calls back
			// when the task finishes, and it is cached only after that callback has run, only if
			// it did not fail, and only under ALWAYS.
			request.sendRequest(new ResponseCallback() {
				public void performCallback(Response response) {
					callback.performCallback(response.getError(), response.getOriginalResponse());
					Log.d(TAG, "Response has been processed");
					if(response != null && !response.isFailed() && cachePolicy == DataCache.DataCachePolicy.ALWAYS) {
						DataCache.getInstance().cacheResponse(response, path);
						Log.d(TAG, "Response has been cached");
					}
				}
			});
		}
	}
}
