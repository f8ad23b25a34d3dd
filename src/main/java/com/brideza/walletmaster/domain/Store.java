package com.brideza.walletmaster.domain;

import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * Plain data holder for one store plus its opening-hours logic. It is Serializable, so Address,
 * Hours and MobileConcept must be serializable too, or serializing a Store fails.
 */
public class Store implements HaloObject, Serializable {
    private static final String TAG = "com.brideza.common.domain.Store";

    /**
     * Keep this value fixed; changing it makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = -3311740133923459880L;
    private Long storeId;
    private Long companyId;
    private String companyName;
    private String storeName;
    private Float distance;
    private boolean favorite;
    private Address address;
    private boolean hasPromoOffers;
    private boolean boughtPromoOffers;
    private List<Hours> storeHours;
    private List<Hours> overrideStoreHours;
    private MobileConcept concept;
    private int orderPrepTimeMin;
    private boolean tipEnabled;
    private boolean specialInstructionsEnabled;

    @Override
    public Long getId() {
        return storeId;
    }

    /**
     * @return the orderPrepTimeMin
     */
    public int getOrderPrepTimeMin() {
        return orderPrepTimeMin;
    }

    /**
     * @param orderPrepTimeMin the orderPrepTimeMin to set
     */
    public void setOrderPrepTimeMin(int orderPrepTimeMin) {
        this.orderPrepTimeMin = orderPrepTimeMin;
    }

    /**
     * @return the storeId
     */
    public Long getStoreId() {
        return storeId;
    }

    /**
     * @param storeId the storeId to set
     */
    public void setStoreId(Long storeId) {
        this.storeId = storeId;
    }

    /**
     * @return the companyId
     */
    public Long getCompanyId() {
        return companyId;
    }

    /**
     * @param companyId the companyId to set
     */
    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    /**
     * @return the companyName
     */
    public String getCompanyName() {
        return companyName;
    }

    /**
     * @param companyName the companyName to set
     */
    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /**
     * @return the storeName
     */
    public String getStoreName() {
        return storeName;
    }

    /**
     * @param storeName the storeName to set
     */
    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    /**
     * @return the distance
     */
    public Float getDistance() {
        return distance;
    }

    /**
     * @param distance the distance to set
     */
    public void setDistance(Float distance) {
        this.distance = distance;
    }

    /**
     * @return the favorite
     */
    public boolean isFavorite() {
        return favorite;
    }

    /**
     * @param favorite the favorite to set
     */
    public void setFavorite(Boolean favorite) {
        // Auto-unboxing means passing null throws NullPointerException.
        this.favorite = favorite;
    }

    /**
     * @return the address
     */
    public Address getAddress() {
        return address;
    }

    /**
     * @param address the address to set
     */
    public void setAddress(Address address) {
        this.address = address;
    }


    /**
     * @return the hasPromoOffers
     */
    public boolean isHasPromoOffers() {
        return hasPromoOffers;
    }

    /**
     * @param hasPromoOffers the hasPromoOffers to set
     */
    public void setHasPromoOffers(boolean hasPromoOffers) {
        this.hasPromoOffers = hasPromoOffers;
    }

    /**
     * @return the boughtPromoOffers
     */
    public boolean isBoughtPromoOffers() {
        return boughtPromoOffers;
    }

    /**
     * @param boughtPromoOffers the boughtPromoOffers to set
     */
    public void setBoughtPromoOffers(boolean boughtPromoOffers) {
        this.boughtPromoOffers = boughtPromoOffers;
    }


    /**
     * @return the storeHours
     */
    public List<Hours> getStoreHours() {
        return storeHours;
    }

    /**
     * Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so the stored day runs from 0 (Sunday) to 6.
     * Only regular hours are searched, never overrides, and the first match wins. Returns null
     * when the list is null or nothing matches.
     */
    public Hours getTodayStoreHours() {
        if (storeHours != null) {
            int nrOfDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
            for (Hours hours : storeHours) {
                if (hours.getDayOfWeek() == nrOfDay) {
                    return hours;
                }
            }
        }
        return null;
    }

    /**
     * @param storeHours the storeHours to set
     */
    public void setStoreHours(List<Hours> storeHours) {
        this.storeHours = storeHours;
    }


    /**
     * @return the overrideStoreHours
     */
    public List<Hours> getOverrideStoreHours() {
        return overrideStoreHours;
    }


    /**
     * @param overrideStoreHours the overrideStoreHours to set
     */
    public void setOverrideStoreHours(List<Hours> overrideStoreHours) {
        this.overrideStoreHours = overrideStoreHours;
    }


    /**
     * @return the concept
     */
    public MobileConcept getConcept() {
        return concept;
    }


    /**
     * @param concept the concept to set
     */
    public void setConcept(MobileConcept concept) {
        this.concept = concept;
    }


    /**
     * @return the tipEnabled
     */
    public boolean isTipEnabled() {
        return tipEnabled;
    }

    /**
     * @param tipEnabled the tipEnabled to set
     */
    public void setTipEnabled(boolean tipEnabled) {
        this.tipEnabled = tipEnabled;
    }

    /**
     * Whether the store is considered open. Store hours are not checked here.
     *
     * @return always true
     */
    public boolean isOpen() {
        return true;
    }


    /**
     * This takes a look at the current time of the store's device and checks
     * against the store's opening hours to determine if the store is open.
     *
     * @return true if open, false if not
     */
    public boolean isOpenNow() {
        Date today = new Date();
        return isOpenAt(today);
    }

    /**
     * Determines if the store was open at the specified time.
     *
     * @param time the time to check against
     * @return true if the store was open at the specified time, false otherwise
     */
    public boolean isOpenAt(final Date time) {
        // All boundaries are exclusive, so the exact opening or closing second counts as closed.
        // An entry with openTime == closeTime takes the after-midnight branch. Example: hours
        // 79200 (22:00) to 7200 (02:00). At 01:00 (3600) yesterday's entry reports open. At 23:00
        // (82800) today's entry reports open.
        Log.v(TAG, "isOpenAt(...)");

        // Check today's regular hours, as well as hours that spill in from yesterday (store
        // closes after midnight.
        final int secondsPastMidnight = secondsPastMidnight(time);

        // Check yesterday's hours first. The store could still be open
        Calendar c = Calendar.getInstance();
        // Yesterday is taken in the default time zone, so overrides dated yesterday apply here as
        // well.
        c.setTime(time);
        c.add(Calendar.DAY_OF_MONTH, -1);
        Date yesterday = new Date(c.getTimeInMillis());
        List<Hours> yesterdaysHours = hoursForDate(yesterday);
        Log.d(TAG, "yesterdaysHours: " + yesterdaysHours);

        Iterator<Hours> hoursIterator = yesterdaysHours.iterator();
        while (hoursIterator.hasNext()) {
            Hours hours = hoursIterator.next();
            if (hours.getOpenTime() < hours.getCloseTime()) {
                // The hours for this day occur between same calendar day opening and closing times
                // (with regards to seconds past midnight), so this closing time won't affect today.

            } else {
                // closeTime < openTime means store closes after midnight and so could still be
                // open now
                Log.w(TAG, "This store worked late yesterday and closes after midnight");
                // 0 is excluded, so exactly midnight is never covered by yesterday's late hours.
                if (0 < secondsPastMidnight && secondsPastMidnight < hours.getCloseTime()) {
                    Log.w(TAG, "This store is still open late");
                    return true;
                }
            }
        }

        // Didn't find any hours from yesterday, that would still have the store open now, so move
        // on to today's hours
        List<Hours> todaysHours = hoursForDate(time);
        Log.d(TAG, "todaysHours: " + todaysHours);
        hoursIterator = todaysHours.iterator();
        while (hoursIterator.hasNext()) {
            Hours hours = hoursIterator.next();
            if (hours.getOpenTime() < hours.getCloseTime()) {
                // The hours for this day occur between same calendar day opening and closing times
                // (with regards to seconds past midnight), so this closing time won't affect today.

                if (secondsPastMidnight < hours.getCloseTime() && secondsPastMidnight > hours.getOpenTime()) {
                    Log.d(TAG, "Store is open.");
                    return true;
                }
            } else {
                // closeTime < openTime means store closes after midnight today
                Log.w(TAG, "This store closes after midnight today");
                // secondsPastMidnight never exceeds 86399, so only the opening check can fail
                // here.
                if (secondsPastMidnight > hours.getOpenTime() && secondsPastMidnight < 86400) {
                    Log.d(TAG, "Still open.");
                    return true;
                }
            }

        }
        return false;
    }


    /**
     * Get string representation of store hours for display on UI. Note that this only returns the
     * store's open hours and does not check if those hours are for a day that deviates from the
     * usual schedule.
     *
     * @return "Open today " followed by today's hours if the store is open now ("Open today" alone
     * when it has no weekly entry for today), "Closed" otherwise
     */
    public String getTodaysHoursAsString() {

        String storeHoursString = "Open today ";

        // The text uses only the first regular weekly entry for today. Being open may come from
        // yesterday's late hours or from an override, so the text can differ from the hours that
        // actually apply, and with no weekly entry for today it is just "Open today".
        if (isOpenNow()) {
            Hours storeHoursForToday = getTodayStoreHours();
            if (storeHoursForToday != null) {
                storeHoursString += formatStoreHours(storeHoursForToday.getOpenTime(), storeHoursForToday.getCloseTime());
            } else {
                storeHoursString = "Open today";
            }
        } else {
            storeHoursString = "Closed";

        }
        return storeHoursString;
    }


    /**
     * Formats store hours open and close times for display, e.g. "09:00AM - 05:00PM".
     *
     * @param openTime  Time of day represented in seconds past midnight.
     * @param closeTime Time of day represented in seconds past midnight.
     * @return the formatted opening and closing times
     */
    public String formatStoreHours(int openTime, int closeTime) {
        // Seconds are dropped. Example: 34230 gives hour 9 and minute 30, shown as "09:30AM". The
        // calendar is lenient, so 86400 (hour 24) rolls over to "12:00AM". AM/PM text follows the
        // default locale.
        String formattedStoreHours;

        SimpleDateFormat timeOnlyFormatter = new SimpleDateFormat("hh:mma");
        Calendar openingTime = GregorianCalendar.getInstance();
        openingTime.set(Calendar.HOUR_OF_DAY, openTime / 3600);
        openingTime.set(Calendar.MINUTE, (openTime % 3600) / 60);

        Calendar closingTime = GregorianCalendar.getInstance();
        closingTime.set(Calendar.HOUR_OF_DAY, closeTime / 3600);
        closingTime.set(Calendar.MINUTE, (closeTime % 3600) / 60);
        formattedStoreHours = timeOnlyFormatter.format(openingTime.getTime()) + " - " + timeOnlyFormatter.format(closingTime.getTime());

        return formattedStoreHours;
    }

    /**
     * This get overridden hours if any for the given date or regular store hours for that weekday
     * if not.
     *
     * @param date the date to get hours for
     * @return the hours for that date, could be more than one hours in instances where the store
     * is open more than once for the day
     */
    public List<Hours> hoursForDate(Date date) {
        // Never returns null. Any override matching the date replaces all regular hours for that
        // day. Regular hours are used only when no override matches.
        Log.v(TAG, "hoursForDate(...)");
        List<Hours> hoursList = new ArrayList<Hours>();
        // Day's hours set
        if (overrideStoreHours != null) {
            for (Hours hours : overrideStoreHours) {
                if (areSameDay(hours.getOverrideDate(), date)) {
                    hoursList.add(hours);
                }
            }
        }

        if (hoursList.size() <= 0) {
            // no over rides, so do normal day of the week
            if (storeHours != null) {
                for (Hours hours : storeHours) {
                    if (areSameDayOfWeek(date, hours.getDayOfWeek())) {
                        hoursList.add(hours);
                    }
                }
            }
        }

        return hoursList;

    }

    /**
     * Util method to get the number of seconds from midnight for a given
     * {@code Date}.
     */
    public int secondsPastMidnight(final Date inputDate) {
        // Wall-clock time in the default time zone, from 0 to 86399. Example: 13:05:10 gives 46800
        // + 300 + 10 = 47110.
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(inputDate);
        int totalTime = cal.get(Calendar.SECOND);
        totalTime += cal.get(Calendar.MINUTE) * 60;
        totalTime += cal.get(Calendar.HOUR_OF_DAY) * 60 * 60;
        return totalTime;
    }

    /**
     * Compares calendar dates in the default time zone and ignores the time of day.
     */
    private boolean areSameDay(Date date1, Date date2) {
        Calendar calDate1 = GregorianCalendar.getInstance();
        calDate1.setTime(date1);

        Calendar calDate2 = GregorianCalendar.getInstance();
        calDate2.setTime(date2);

        return (calDate1.get(Calendar.DATE) == calDate2.get(Calendar.DATE) &&
                calDate1.get(Calendar.MONTH) == calDate2.get(Calendar.MONTH) &&
                calDate1.get(Calendar.YEAR) == calDate2.get(Calendar.YEAR));
    }

    private boolean areSameDayOfWeek(Date date, int dayOfWeek) {
        boolean areSame = false;
        Calendar calDate = GregorianCalendar.getInstance();
        calDate.setTime(date);
        // Calendar.DAY_OF_WEEK starts at 1, the store hours' day of week starts at 0
        int halo3Day = calDate.get(Calendar.DAY_OF_WEEK) - 1;
        if (halo3Day == dayOfWeek) {
            areSame = true;
        }
        return areSame;
    }

    public boolean isSpecialInstructionsEnabled() {
        return specialInstructionsEnabled;
    }

    public void setSpecialInstructionsEnabled(boolean specialInstructionsEnabled) {
        this.specialInstructionsEnabled = specialInstructionsEnabled;
    }

    @Override
    public String toString() {
        // Hours, concept and promo flags are left out of this text.
        return "Store [storeId=" + storeId + ", companyId=" + companyId
                + ", companyName=" + companyName + ", storeName=" + storeName
                + ", distance=" + distance + ", favorite=" + favorite
                + ", address=" + address + ", orderPrepTimeMin="
                + orderPrepTimeMin + ", tipEnabled=" + tipEnabled + ", specialInstructionsEnabled=" + specialInstructionsEnabled + "]";
    }

}
