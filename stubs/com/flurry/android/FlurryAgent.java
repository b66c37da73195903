/*
 * Stand-in for the analytics service's agent, which no registry serves. It only logs, under the
 * tag "FlurryAgent", what the app hands it, and sends nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    static final String TAG = "FlurryAgent";

    private FlurryAgent() {}

    /** Logs an event with its parameters. */
    public static void a(String event, Map params) {
        Log.i(TAG, "event " + event + " " + params);
    }

    /** Logs the agent's logging switch. */
    public static void b(boolean enabled) {
        Log.i(TAG, "logging " + enabled);
    }

    /** Logs the API key the app was given. */
    public static void b(Context context, String apiKey) {
        Log.i(TAG, "key " + apiKey);
    }

    /** Logs an event without parameters. */
    public static void d(String event) {
        Log.i(TAG, "event " + event);
    }
}
