package com.brideza.walletmaster.dao;

import android.util.Log;

import com.brideza.walletmaster.domain.ConsumerUser;
import com.brideza.walletmaster.domain.HaloObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * DataCache caches responses and objects that originated from web service data.
 */
public class DataCache {

    private final String TAG = this.getClass().getName();

	/**
	 * Ten minutes in milliseconds; each cached entry is removed this long after it was stored.
	 */
	private static final int timeout = 600000; // 10 minutes
	private static DataCache shared;

	private Map<String, Response> responseCache;
	private Map<String, HaloObject> objectCache;
    /**
     * Removal tasks run on this timer's own thread, which is why every method touching the maps is
     * synchronized.
     */
    private Timer timer;

	/**
	 * Either a Response should be cached and retrieved from the cache or never cached and never retrieved from the cache.
	 */
	public enum DataCachePolicy {ALWAYS, NEVER};

	public DataCache() {
		this.responseCache = new HashMap();
		this.objectCache = new HashMap();
        this.timer = new Timer();
	}

	/**
	 * Lazily creates one shared instance; synchronized so concurrent first calls get the same
	 * cache.
	 */
	public static synchronized DataCache getInstance() {
		if (shared == null) {
			shared = new DataCache();
		}
		return shared;
	}

	public synchronized void cacheResponse(final Response response, final String cacheId) {
        Log.d(TAG, "cacheResponse(...)");
		responseCache.put(cacheId, response);

		// Keep the response only up to a maximum interval
		timer.schedule(new TimerTask() {
				public void run() { 
					Log.d(TAG, "cacheResponse(...) run()");
					clearResponse(cacheId, response); 
				}
			}, timeout);

        Log.d(TAG, "Returning from cacheResponse(...)");
    }

	// Expire a cache entry, unless the id has been cached again since.
	private synchronized void clearResponse(final String cacheId, final Response response) {
        Log.d(TAG, "clearResponse(...)");
        if (responseCache.get(cacheId) == response) {
            responseCache.remove(cacheId);
        }
	}

	public synchronized Response retrieveResponse(final String cacheId) {
		return responseCache.get(cacheId);
	}

	public synchronized void cacheObject(final HaloObject object, ConsumerUser user) {
		// Objects with a null id are never cached. Key example: class Foo, id 42, profile 7 gives
		// "class Foo 42 7", and no user gives 0; retrieveObject must build the same string.
		if (object.getId() != null) {
			// We key our objects based on the Class, the id of the object and the user's profile id.
			final String cacheId = object.getClass() + " " + object.getId() + " " + ((user == null) ? 0L : user.getProfileId().longValue());
			objectCache.put(cacheId, object);

			timer.schedule(new TimerTask() {
				public void run() { clearObject(cacheId, object); }
			}, timeout);
		}
	}

	// Expire a cache entry, unless the id has been cached again since.
	private synchronized void clearObject(String cacheId, HaloObject object) {
		if (objectCache.get(cacheId) == object) {
			objectCache.remove(cacheId);
		}
	}

	public synchronized HaloObject retrieveObject(final Class<?> objType, final Long id, final ConsumerUser user) {
        // We key our objects based on the Class, the id of the object and the user's profile id.
		final String cacheId = objType + " " + id + " " + ((user == null) ? 0L : user.getProfileId().longValue());
		return objectCache.get(cacheId);
	}

	/*
	 * Clears all objects in the cache.
	 */
	public synchronized void clearCache() {
		objectCache.clear();
		responseCache.clear();
	}
}
