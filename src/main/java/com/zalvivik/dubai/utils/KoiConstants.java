/*
 * Holds app-wide constants: trip-accept timeouts and a one-second unit in milliseconds, plus
 * intent keys and service base addresses.
 */
package com.zalvivik.dubai.utils;

public class KoiConstants {

    //time for driver to accept/ reject the trip
    public static final long TIME_TO_ACCEPT_TRIP_IMMEDIATE = 10 * 1000;
    /**
     * 10 * 1000 and 20 * 1000 are 10 and 20 seconds in milliseconds.
     */
    public static final long TIME_TO_ACCEPT_TRIP_SCHEDULED = 20 * 1000;

    /**
     * UTILITY
     */
    public static final long ONE_SEC = 1000;
    public static final String FIRE_BASE_URL = "https://YOUR_FIREBASE_APP.firebaseio.com/";
    public static final String HEAT_MAP_INTENT = "heatMap";
    public static final String INTENT_TYPE = "intentType";
    public static final String CONFIRM_MAP_INTENT = "Confirm";
    public static final String BASE_URL = "https://api.example/index.php/api/v1";
}
