/*
 * Contract for fetching the application's settings through a DataCallback.
 */
package com.brideza.walletmaster.dao;

import android.content.Context;

public interface ApplicationSettingsDao {

	void getApplicationSettings(Context context, DataCallback callback);

}
