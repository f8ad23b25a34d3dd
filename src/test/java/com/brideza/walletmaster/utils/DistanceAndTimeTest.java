/*
 * Checks SystemUtil.calculateDistance in kilometres and miles and TimeService's conversions
 * between seconds and milliseconds, using fixed inputs and tolerances.
 */
package com.brideza.walletmaster.utils;

import static org.junit.Assert.assertEquals;

import com.brideza.walletmaster.service.TimeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The store list's distances and the receipt's pick-up time conversions. */
@RunWith(RobolectricTestRunner.class)
public class DistanceAndTimeTest {

    @Test
    public void oneDegreeOfLatitudeInKilometresAndMiles() {
        // A tolerance of 0.001 around 111.19 means the result must already be rounded to two
        // decimals, the precision passed as the fifth argument.
        assertEquals(111.19, SystemUtil.calculateDistance(0, 0, 1, 0, 2, SystemUtil.KM), 0.001);
        assertEquals(69.17, SystemUtil.calculateDistance(0, 0, 1, 0, 2, SystemUtil.MILES), 0.001);
        // The same point given twice must give exactly zero, with no tolerance.
        assertEquals(0.0, SystemUtil.calculateDistance(40.5, -74, 40.5, -74, 2, SystemUtil.KM), 0);
    }

    @Test
    public void timestampsBecomeSecondsOrMilliseconds() {
        TimeService time = new TimeService();
        // 1400000000123 milliseconds becomes 1400000000 seconds, dropping the 123; a value already
        // in seconds stays as it is.
        assertEquals(Long.valueOf(1400000000L), time.ensureSeconds(1400000000123L));
        assertEquals(Long.valueOf(1400000000L), time.ensureSeconds(1400000000L));
        // Seconds are multiplied by 1000, and a value already in milliseconds stays as it is.
        assertEquals(Long.valueOf(1400000000000L), time.ensureMilliSeconds(1400000000L));
        assertEquals(Long.valueOf(1400000000123L), time.ensureMilliSeconds(1400000000123L));
    }
}
