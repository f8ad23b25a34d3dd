/*
 * Static map that holds objects under random UUID strings, so a caller can pass the key instead of
 * the object. save returns null for null and stores nothing; remove hands the object back and
 * deletes it, so a second remove with the same key returns null.
 */
package com.brideza.walletmaster.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ActivityComm {
	private static Map<String, Object> data = new HashMap<String, Object>();

	public static String save(Object o) {
		if (o == null) {
			return null;
		} else {
			UUID uuid = UUID.randomUUID();
			data.put(uuid.toString(), o);
			return uuid.toString();
		}
	}

	public static Object remove(String uuid) {
		if (uuid == null) {
			return null;
		} else {
			return data.remove(uuid);
		}

	}
}
