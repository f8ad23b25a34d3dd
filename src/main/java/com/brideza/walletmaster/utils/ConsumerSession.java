/*
 * Lazily created singleton that holds the current Order. startOrderForStore and clearOrder replace
 * it with a new Order, the first one tied to a store, and reorder puts a given order in its place.
 * getOrder returns null until one of these has run.
 */
package com.brideza.walletmaster.utils;

import android.util.Log;

import com.brideza.walletmaster.domain.Order;
import com.brideza.walletmaster.domain.Store;

public class ConsumerSession {
	private final static String TAG = "com.brideza.walletmaster.utils.ConsumerSession";

	private static ConsumerSession shared;

	private Order order;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized ConsumerSession getInstance() {
		if (shared == null) {
			shared = new ConsumerSession();
		}
		return shared;
	}

	public Order startOrderForStore(Store store) {
		Log.v(TAG, "startOrderForStore(...)");

		order = new Order();
		order.setStore(store);

		return order;
	}

	public Order clearOrder() {
		Log.v(TAG, "clearOrder()");
		order = new Order();

		return order;
	}

	public Order getOrder() {
		return order;
	}

	public void reorder(Order toReorder) {
		order = toReorder;
	}
}
