/*
 * Converts epoch timestamps between seconds and milliseconds by counting decimal digits: values of
 * 11 to 13 digits are scaled down to 10 digits, and values of 10 to 12 digits are scaled up to 13.
 * Other lengths pass through unchanged.
 */
package com.brideza.walletmaster.service;

import android.util.Log;

public class TimeService {
	private static final String TAG = "com.brideza.common.service.TimeService";

	public Long ensureSeconds(Long timeStamp) {
		Log.v(TAG, "ensureSeconds: " + timeStamp);
		
		// Digits are floor(log10)+1, so 1234567890123 has 13 and becomes 1234567890; zero matches
		// no branch and is returned as is, while null fails on unboxing.
		int length = (int) (Math.log10(timeStamp) + 1);
		
		if (length == 13) {
			timeStamp /= 1000;
		} else if (length == 12) {
			timeStamp /= 100;
		} else if (length == 11) {
			timeStamp /= 10;
		}
		
		Log.d(TAG, "Return time in seconds: " + timeStamp);
		
		return timeStamp;
	}
	
	public Long ensureMilliSeconds(Long timeStamp) {
		Log.v(TAG, "ensureMilliSeconds: " + timeStamp);
		
		int length = (int) (Math.log10(timeStamp) + 1);
		
		if (length == 10) {
			timeStamp *= 1000;
		} else if (length == 11) {
			timeStamp *= 100;
		} else if (length == 12) {
			timeStamp *= 10;
		}

		Log.d(TAG, "Return time in millis: " + timeStamp);
		
		return timeStamp;
	}

}
