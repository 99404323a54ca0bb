package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in of the Flurry analytics SDK: sessions and events are only written to the log, nothing
 * is recorded or sent.
 */
public final class FlurryAgent {
    private static final String LOG_TAG = FlurryAgent.class.getSimpleName();

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(LOG_TAG, "onStartSession " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.d(LOG_TAG, "onEndSession");
    }

    public static void setContinueSessionMillis(long millis) {
        Log.d(LOG_TAG, "setContinueSessionMillis " + millis);
    }

    public static void logEvent(String eventId) {
        Log.d(LOG_TAG, "logEvent " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(LOG_TAG, "logEvent " + eventId + " " + parameters);
    }

    /**
     * Unlike Flurry, which times such an event until endTimedEvent, the timed flag here only marks
     * the log line.
     */
    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        Log.d(LOG_TAG, "logEvent " + eventId + " " + parameters + (timed ? " (timed)" : ""));
    }

    public static void endTimedEvent(String eventId) {
        Log.d(LOG_TAG, "endTimedEvent " + eventId);
    }
}
