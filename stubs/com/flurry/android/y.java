/*
 * Stand-in for the analytics service's session reporter, which no registry serves. It only logs,
 * under the tag "FlurryAgent", the session starts and ends it is told of, and sends nothing.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class y {
    private y() {}

    /** Logs the end of a session. */
    public static void a(Context context) {
        Log.i(FlurryAgent.TAG, "session end");
    }

    /** Logs the start of a session with the API key. */
    public static void b(Context context, String apiKey) {
        Log.i(FlurryAgent.TAG, "session start " + apiKey);
    }
}
