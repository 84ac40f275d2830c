package com.braririo.android.microcoding_air.tracking;

import java.util.Map;

/**
 * Tracking entry points; every method is a no-op.
 */
public class Tracker {

    /**
     * The event name and params are ignored, so any value, including null, is accepted.
     */
    public static void trackScreen(String eventName) {
    }

    public static void track(String eventName) {
    }

    public static void trackWithParams(String eventName, Map<String, String> params) {
    }
}
