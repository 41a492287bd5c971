// Stand-in for the Flurry analytics agent (no served version has init(Context, String)): after
// init, each event is written to the Android log under "FlurryAgent" instead of being uploaded.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

    private static final String TAG = "FlurryAgent";
    private static String apiKey;
    private static boolean reportLocation;

    public static void setReportLocation(boolean reportLocation) {
        FlurryAgent.reportLocation = reportLocation;
    }

    public static void init(Context context, String apiKey) {
        FlurryAgent.apiKey = apiKey;
        Log.i(TAG, "init " + apiKey + " for " + context.getPackageName() + ", report location " + reportLocation);
    }

    public static void logEvent(String eventName, Map<String, String> params) {
        if (apiKey == null) {
            Log.w(TAG, "event " + eventName + " dropped: init was not called");
            return;
        }
        Log.i(TAG, "event " + eventName + " " + params);
    }
}
