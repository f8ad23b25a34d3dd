/*
 * Fetches stores and favorite stores through a store data-access object, turns each raw JSON reply
 * into typed lists with Gson, and passes them to the delegate; it also computes the pickup time
 * labels offered for a store. Every callback first hands the error to the inherited processError.
 * A parse failure becomes an ERROR_UNKNOWN DataError only when the data layer reported none, so an
 * earlier error is kept. getPickUpHours uses only the store's opening hours and the device clock:
 * it builds slot lists for hours carried over from yesterday, for today and for tomorrow, then
 * chooses which ones to join.
 */
package com.brideza.walletmaster.service;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.brideza.walletmaster.dao.DataCallback;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.dao.StoreDao;
import com.brideza.walletmaster.dao.StoreDaoAPIImpl;
import com.brideza.walletmaster.domain.Hours;
import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.domain.StoreCard;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class StoreServiceAPIImpl extends AbstractServiceAPIImpl implements StoreService {
	private final String TAG = getClass().getName();
	private StoreDao dao = new StoreDaoAPIImpl();

	public void findStores(Context context, Location location, final String filterString, final StoreServiceDelegate delegate) {
		Log.v(TAG, "findStores(...)");

		dao.findStores(context, location, filterString, new DataCallback() {
			@Override
			public void performCallback(DataError dataError, String originalResponse) {
				processError(dataError);

		        Gson gson = new GsonBuilder().create();
		        Type typeOfStores = new TypeToken<List<Store>>(){}.getType();
		        // Stays null when parsing fails, and Gson also returns null for a null reply, so
		        // both setStores and the delegate can receive null along with an error.
		        List<Store> stores = null;
		        try {
					stores = gson.fromJson(originalResponse, typeOfStores);
				} catch (JsonSyntaxException jse) {
					Log.e(TAG, jse.getMessage());
					if (dataError == null) dataError = new DataError(0, DataError.ERROR_UNKNOWN, jse.getMessage());
				} catch (JsonParseException jpe) {
					Log.e(TAG, jpe.getMessage());
					if (dataError == null) dataError = new DataError(0, DataError.ERROR_UNKNOWN, jpe.getMessage());
				}
		        
				// The parsed list, even when null, is saved through the preferences service before
				// the delegate is called, so a delegate that reads preferences already sees it.
				HaloServices.getInstance().getPreferencesService().setStores(stores);
		        
				delegate.didFindStores(stores, filterString, dataError); 
			}
		});
	}

	public void findFavoriteStores(Context context, final StoreServiceDelegate delegate) {
		Log.v(TAG, "findFavoriteStores(...)");

		dao.findFavoriteStores(context, new DataCallback() {
			@Override
			public void performCallback(DataError dataError, String originalResponse) {
				processError(dataError);

		        Gson gson = new GsonBuilder().create();
		        Type typeOfStores = new TypeToken<List<StoreCard>>(){}.getType();
		        List<StoreCard> cards = null;
		        try {
					cards = gson.fromJson(originalResponse, typeOfStores);
				} catch (JsonSyntaxException jse) {
					Log.e(TAG, jse.getMessage());
					if (dataError == null) dataError = new DataError(0, DataError.ERROR_UNKNOWN, jse.getMessage());
				} catch (JsonParseException jpe) {
					Log.e(TAG, jpe.getMessage());
					if (dataError == null) dataError = new DataError(0, DataError.ERROR_UNKNOWN, jpe.getMessage());
				}
				Log.d(TAG, "findFavoriteStores cards: " + cards);
				delegate.didFindFavoriteStores(cards, dataError);
			}
		});
	}

	public void updateFavoriteStores(Context context, List<StoreCard> favoriteStores, final StoreServiceDelegate delegate) {
		Log.v(TAG, "updateFavoriteStores(...)");

		dao.updateFavoriteStores(context, favoriteStores, new DataCallback() {
			@Override
			public void performCallback(DataError dataError, String originalResponse) {
				processError(dataError);
				
		        Gson gson = new GsonBuilder().create();
		        Type typeOfStores = new TypeToken<List<StoreCard>>(){}.getType();
		        List<StoreCard> newFavoriteStores = null;
		        try {
		        	newFavoriteStores = gson.fromJson(originalResponse, typeOfStores);
		        } catch (Exception e) {
		        	Log.e(TAG, e.getMessage());
		        	if (dataError == null) dataError = new DataError(0, DataError.ERROR_UNKNOWN, e.getMessage());
		        }

		        if (delegate != null) {
					delegate.didUpdateFavoriteStores(newFavoriteStores, dataError);
		        }
			}
			
		});
	}

	@Override
	public void deleteFavoriteStore(Context context, Store store, final StoreServiceDelegate delegate) {
		Log.v(TAG, "deleteFavoriteStore(...)");

		dao.deleteFavoriteStore(context, store, new DataCallback() {
			@Override
			public void performCallback(DataError dataError, String originalResponse) {
				processError(dataError);
				
				if (delegate != null) {
					// The reply body is not parsed on add or delete, so the list is null and only
					// the error reports the outcome.
					delegate.didUpdateFavoriteStores(null, dataError);
				}
			}
		});
	}

	@Override
	public void addFavoriteStore(Context context, Store store, final StoreServiceDelegate delegate) {
		Log.v(TAG, "addFavoriteStore(...)");

		dao.addFavoriteStore(context, store, new DataCallback() {
			@Override
			public void performCallback(DataError dataError, String originalResponse) {
				processError(dataError);
	
				if (delegate != null) {
					delegate.didUpdateFavoriteStores(null, dataError);
				}
			}
		});
	}

	/**
	 * Returns labels such as "10:17 AM", spaced one interval apart. They start at now plus the
	 * preparation time, end before the preparation time ahead of closing, and reach at most 24
	 * hours ahead; slots past the coming midnight carry " (next day)". Store hours are read as
	 * seconds after midnight, and an empty list comes back when no slot fits.
	 */
	@Override
	public List<String> getPickUpHours(Store store) {
		Log.v(TAG, "getPickUpHours(...)");
		Date currentDate = new Date();
		List<String> wautHours = new ArrayList<String>();
		List<String> yesterdayWautHours = new ArrayList<String>();
		List<String> todayWautHours = new ArrayList<String>();
		List<String> tomorrowWautHours = new ArrayList<String>();
		boolean addTodayHours = false;
		boolean addTomorrowHours = false;
		// These carry results between the loops: yesterday's loop leaves its last close time for
		// today's loop, and today's loop leaves a wrapped close for tomorrow's loop; with no
		// matching hours they stay at the current instant.
		Calendar yesterdayCloseTime = GregorianCalendar.getInstance();
		Calendar todayCloseTime = GregorianCalendar.getInstance() ; // store close time should be current day
		// 12-hour labels such as "09:30 PM"; the same format is also used below to compare times
		// to the minute.
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
		
		int orderPrepTimeMin = store.getOrderPrepTimeMin();
		// Example: a prep time of 15 gives interval 10 and prep 15, a prep of 5 gives 5 and 5, and
		// a prep of 0 or less gives 10 for both.
		int wautOrderIntervalMin = (orderPrepTimeMin <= 10 && orderPrepTimeMin >= 1) ? orderPrepTimeMin : 10;	//must be between 1-10
		orderPrepTimeMin = (orderPrepTimeMin < 1) ? wautOrderIntervalMin : orderPrepTimeMin;	//if store has no orderPrepTimeMin, use the interval
		
		Calendar currentTime = GregorianCalendar.getInstance(); // current time should be year, month,... today
		currentTime.setTime(currentDate);
		Log.d(TAG, "currentTime: "+currentTime.getTime());
		Calendar endTime = GregorianCalendar.getInstance(); // store close time should be current day
		endTime.setTime(currentDate);
		endTime.add(Calendar.HOUR, 24); // limit on creating wauts is 24 hours
		Calendar midnightToday = GregorianCalendar.getInstance(); // hours for tomorrow should after midnight today
		// Moving a day ahead and zeroing the clock gives the coming midnight, the point past which
		// today's slots get the next-day suffix.
		midnightToday.add(Calendar.DAY_OF_WEEK, 1); // set to midnight today
		midnightToday.set(Calendar.HOUR_OF_DAY, 0);
		midnightToday.set(Calendar.MINUTE, 0);
		midnightToday.set(Calendar.SECOND, 0);
		midnightToday.set(Calendar.MILLISECOND, 0);
		
		//extend hours for yesterday if operating hours for today and yesterday extend beyond midnight
		Calendar yesterday = GregorianCalendar.getInstance();
		yesterday.add(Calendar.DATE, -1);

		// Yesterday's hours are placed on today's date, so hours such as 18:00 to 02:00 give a
		// close earlier than the open; that inversion shows an overnight stretch still running
		// this morning.
		final List<Hours> yesterdayStoreHours = store.hoursForDate(new Date(yesterday.getTimeInMillis()));
		Log.d(TAG, "yesterdaysHours: "+yesterdayStoreHours);
		for (Hours storeHours : yesterdayStoreHours) {
	
			currentTime.setTime(currentDate);
			final Calendar openTime = GregorianCalendar.getInstance(); // current time should be year, month,... today
			// Example: an open time of 27000 seconds gives hour 7 and minute 30.
			openTime.set(Calendar.HOUR_OF_DAY, storeHours.getOpenTime()/3600);
			openTime.set(Calendar.MINUTE, (storeHours.getOpenTime()%3600)/60);
			
			final Calendar closeTime = GregorianCalendar.getInstance(); // store close time should be current day
			closeTime.set(Calendar.HOUR_OF_DAY, storeHours.getCloseTime()/3600);
			closeTime.set(Calendar.MINUTE, (storeHours.getCloseTime()%3600)/60);
	
			// Kept before the prep time is subtracted, so today's loop can compare it with today's
			// open time.
			yesterdayCloseTime = (Calendar) closeTime.clone();
			closeTime.add(Calendar.MINUTE, -orderPrepTimeMin); // you must have orderPrepTimeMin at the minimum to create a transaction for a store
			currentTime.add(Calendar.MINUTE, orderPrepTimeMin);
	
			// Example: yesterday 18:00 to 02:00, prep and interval 10, now 00:30: close becomes
			// 01:50 and current 00:40, giving seven slots from 12:40 AM to 01:40 AM.
			if (closeTime.before(openTime) && currentTime.before(closeTime)) { // store hours are over midnight, so extend hours to midnight today
				while(currentTime.before(closeTime)) {
				yesterdayWautHours.add(sdf.format(currentTime.getTime()));
				currentTime.add(Calendar.MINUTE, wautOrderIntervalMin);
				}
			}
		}
		
		final List<Hours> todayStoreHours = store.hoursForDate(currentDate);
		Log.d(TAG, "todaysHours: "+todayStoreHours);
		for (Hours storeHours : todayStoreHours) {
			
			currentTime.setTime(currentDate);
			final Calendar openTime = GregorianCalendar.getInstance(); // current time should be year, month,... today
			openTime.set(Calendar.HOUR_OF_DAY, storeHours.getOpenTime()/3600);
			openTime.set(Calendar.MINUTE, (storeHours.getOpenTime()%3600)/60);
			
			final Calendar closeTime = GregorianCalendar.getInstance(); // store close time should be current day
			closeTime.set(Calendar.HOUR_OF_DAY, storeHours.getCloseTime()/3600);
			closeTime.set(Calendar.MINUTE, (storeHours.getCloseTime()%3600)/60);
	
			closeTime.add(Calendar.MINUTE, -orderPrepTimeMin); // you must have orderPrepTimeMin at the minimum to create a transaction for a store
			currentTime.add(Calendar.MINUTE, orderPrepTimeMin);
	
			
			// Equal labels, for example yesterday closing and today opening both at 12:00 AM, mean
			// the store runs through midnight, so today's slots are then appended after
			// yesterday's.
			if (sdf.format(openTime.getTime()).equals(sdf.format(yesterdayCloseTime.getTime()))) {
				Log.w(TAG, "The store is not closing today. Extending pickup hours to the next day (but not more than 24hrs)");
				addTodayHours = true;
			}
			
			// An open and close with the same label are treated as round-the-clock hours, like an
			// overnight close.
			if (closeTime.before(openTime) || sdf.format(openTime.getTime()).equals(sdf.format(closeTime.getTime()))) { // store hours are over midnight, so extend hours to midnight today
				// nextDayCloseTime is the same object as closeTime, so closeTime itself moves a
				// day forward.
				Calendar nextDayCloseTime = closeTime;
				nextDayCloseTime.add(Calendar.DAY_OF_WEEK, 1);
				todayCloseTime = (Calendar) nextDayCloseTime.clone();
				// Adding the prep time back gives the real closing instant tomorrow, which
				// tomorrow's loop compares with tomorrow's opening.
				todayCloseTime.add(Calendar.MINUTE, orderPrepTimeMin);
				Log.d(TAG, "nextdayCloseTime: "+sdf.format(nextDayCloseTime.getTime()));
				String nextDayFormat = "";
				while(currentTime.before(nextDayCloseTime) && currentTime.before(endTime)) {
					// Once a slot reaches the coming midnight, the suffix is set and never
					// cleared, so every later slot is marked as next day.
					nextDayFormat = (currentTime.before(midnightToday)) ? nextDayFormat : " (next day)";
					if(currentTime.after(openTime) && currentTime.before(endTime)) {
		                todayWautHours.add(sdf.format(currentTime.getTime()) + nextDayFormat);
					}
					currentTime.add(Calendar.MINUTE, wautOrderIntervalMin);
				}
			} else {
				// Example: 09:00 to 17:00, prep 15, interval 10, now 10:02 gives slots every 10
				// minutes from 10:17 AM to 04:37 PM, the last one before the 04:45 PM cutoff; with
				// now 07:00 and prep 10, stepping starts at 07:10 and the first slot kept is
				// 09:10, since only times strictly after opening count.
				while(currentTime.before(closeTime)) {
					if(currentTime.after(openTime)) {
						todayWautHours.add(sdf.format(currentTime.getTime()));
					}
					currentTime.add(Calendar.MINUTE, wautOrderIntervalMin);
				}
			}
		}
		
		
		// Reused across tomorrow's blocks; each block resets it to tomorrow's date at that block's
		// open hour.
		final Calendar tomorrowTime = GregorianCalendar.getInstance(); // current time should be year, month,... today
		
		//extend hours for tomorrow if tomorrow's operating hours extend beyond midnight
		Calendar tomorrow = GregorianCalendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		final List<Hours> tomorrowStoreHours = store.hoursForDate(new Date(tomorrow.getTimeInMillis()));
		Log.d(TAG, "tomorrowsHours: "+tomorrowStoreHours);
		for (Hours storeHours : tomorrowStoreHours) {
	
			tomorrowTime.setTime(currentDate);
			tomorrowTime.add(Calendar.DATE, 1);
			tomorrowTime.set(Calendar.HOUR_OF_DAY, storeHours.getOpenTime()/3600);
			tomorrowTime.set(Calendar.MINUTE, (storeHours.getOpenTime()%3600)/60);
			
			final Calendar openTime = GregorianCalendar.getInstance(); // current time should be year, month,... today
			openTime.add(Calendar.DATE, 1);
			openTime.set(Calendar.HOUR_OF_DAY, storeHours.getOpenTime()/3600);
			openTime.set(Calendar.MINUTE, (storeHours.getOpenTime()%3600)/60);
			
			final Calendar closeTime = GregorianCalendar.getInstance(); // store close time should be current day
			closeTime.add(Calendar.DATE, 1);
			closeTime.set(Calendar.HOUR_OF_DAY, storeHours.getCloseTime()/3600);
			closeTime.set(Calendar.MINUTE, (storeHours.getCloseTime()%3600)/60);
	
			closeTime.add(Calendar.MINUTE, -orderPrepTimeMin); // you must have orderPrepTimeMin at the minimum to create a transaction for a store

			// Compared to the second: if tomorrow opens exactly when today's overnight hours end,
			// the store runs across the second midnight, so tomorrow's slots may be appended after
			// today's.
			if((openTime.getTime().getTime()/1000) == (todayCloseTime.getTime().getTime()/1000)) {
				Log.w(TAG, "The store is not closing tomorrow. Extending pickup hours to the next day (but not more than 24hrs)");
				addTomorrowHours = true;
			}
			
			openTime.add(Calendar.MINUTE, -wautOrderIntervalMin); // shift back one interval so the opening time itself is included
			// Every slot from this loop falls on the next calendar day, so each one carries the
			// suffix.
			String nextDayFormat = " (next day)";
			if (closeTime.before(openTime) || sdf.format(openTime.getTime()).equals(sdf.format(closeTime.getTime()))) { // store hours are over midnight, so extend hours to midnight today
				Calendar nextDayCloseTime = closeTime;
				nextDayCloseTime.add(Calendar.DAY_OF_WEEK, 1);

				// endTime keeps these slots within 24 hours of now; at 10:00 today, nothing at or
				// after 10:00 tomorrow is listed.
				while(tomorrowTime.before(nextDayCloseTime) && tomorrowTime.before(endTime)) {
					if(tomorrowTime.after(openTime)) {
		                tomorrowWautHours.add(sdf.format(tomorrowTime.getTime()) + nextDayFormat);
					}
					tomorrowTime.add(Calendar.MINUTE, wautOrderIntervalMin);
				}
			} else {
				while(tomorrowTime.before(closeTime) && tomorrowTime.before(endTime)) {
					if(tomorrowTime.after(openTime)) {
						tomorrowWautHours.add(sdf.format(tomorrowTime.getTime()) + nextDayFormat);
					}
					tomorrowTime.add(Calendar.MINUTE, wautOrderIntervalMin);
				}
			}
		}
		
		// If yesterday left overnight slots, they come first, and today's follow only when today
		// opened at yesterday's close. Otherwise today's slots are returned, followed by
		// tomorrow's only when tomorrow opens as today's hours end.
		if (!yesterdayWautHours.isEmpty()) {
			wautHours.addAll(yesterdayWautHours);
			if (addTodayHours) {
    			wautHours.addAll(todayWautHours);
			}
			Log.d(TAG, "Returning hours: "+wautHours);
		} else if (!tomorrowWautHours.isEmpty()) {
			wautHours.addAll(todayWautHours);
			if (addTomorrowHours) {
				wautHours.addAll(tomorrowWautHours);
			}
			Log.d(TAG, "Returning hours: "+wautHours);
		} else {
			wautHours.addAll(todayWautHours);
			Log.d(TAG, "Returning hours: "+wautHours);
		}
		
		
		return wautHours;
	}

}
