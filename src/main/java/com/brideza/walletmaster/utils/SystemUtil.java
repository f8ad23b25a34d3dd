package com.brideza.walletmaster.utils;

public class SystemUtil {

    public static final int KM = 1;
    public static final int MILES = 2;

    public static int WEB_VIEW_TC = 1001;
    public static int WEB_VIEW_POLICY = 1002;

    static final int EARTH_RADIUS_KM = 6371;
    static final int EARTH_RADIUS_MILES = 3963;
    static final double ONE_MILE_IN_KM = 1.609344;
    /**
     * Factor from degrees to radians, e.g. 180 * RADIAN = PI.
     */
    static final double RADIAN = Math.PI / 180;

    // The conversions below are _approximate_ for latitude only, _NOT_ longitude
    static final double EQUATOR_LAT_KM = 111.32176581122468;
    static final double EQUATOR_LAT_MILE = 69.172;

    /*
        The Haversine formula.

        dlon = lon2 - lon1
        dlat = lat2 - lat1
        a = (sin(dlat/2))^2 + cos(lat1) * cos(lat2) * (sin(dlon/2))^2
        c = 2 * atan2(sqrt(a), sqrt(1-a))
        d = R * c

        Where
              * dlon is the change in longitude
              * dlat is the change in latitude
              * c is the great circle distance in Radians.
              * R is the radius of a spherical Earth.
              * The locations of the two points in
                 spherical coordinates (longitude and
                 latitude) are lon1,lat1 and lon2, lat2.
    */

    public static double calculateDistance(double lat1, double lng1, double lat2, double lng2, int digits, int unit) {
        double d = 0;
        // Identical points skip the trigonometry and return 0.
        if ((lat1 != lat2) || (lng1 != lng2)) {
            double dLat = RADIAN * (lat2 - lat1);
            double dLng = RADIAN * (lng2 - lng1);
            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                    Math.cos(RADIAN * lat1) * Math.cos(RADIAN * lat2) *
                            Math.sin(dLng / 2) * Math.sin(dLng / 2);
            // c is the central angle in radians, so d = radius * c.
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            // Any unit value other than KM is treated as miles.
            d = KM == unit ? EARTH_RADIUS_KM * c : EARTH_RADIUS_MILES * c;
        }
        return rounding(d, digits);
    }

    /**
     * Rounds to the given number of decimal places. For example, with val 3.14159 and places 2,
     * factor is 100, round(314.159) is 314, and the result is 3.14.
     */
    static double rounding(double val, final int places) {
        final long factor = (long)Math.pow(10, places);
        final long scaled = Math.round(val * factor);
        return (double)scaled / factor;
    }

}
