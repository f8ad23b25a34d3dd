/*
 * Fetches application settings from "/mobile/settings" with the NEVER policy, so every call goes
 * over HTTP and the reply is never cached.
 */
package com.brideza.walletmaster.dao;

import android.content.Context;
import android.util.Log;

public class ApplicationSettingsDaoImpl extends AbstractDaoAPIImpl implements ApplicationSettingsDao {

	private final String TAG = this.getClass().getName();
	private static String GET_APPLICATION_SETTINGS = "/mobile/settings";

	public void getApplicationSettings(final Context context, final DataCallback callback) {
		Log.v(TAG, "getApplicationSettings(...)");
		findObjects(context, GET_APPLICATION_SETTINGS, DataCache.DataCachePolicy.NEVER, callback);
	}
}
