/*
 * Wraps FlurryAgent for callers such as Unity. init turns on location reporting and starts
 * analytics with the given key. The two send methods each build a fresh map and log a named event
 * with one or two parameters.
 */
package com.lantano.flurryunityclient;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class LantanoFlurryUnityClient {

    final static String TAG = "LantanoFlurryUnityClient";
    private final Context  context;

    public LantanoFlurryUnityClient(Context context) {
        this.context = context;
    }

    public void init(String flurryApiKey) {
        FlurryAgent.setReportLocation(true);
        FlurryAgent.init(context, flurryApiKey);
    }

    public void sendEvent(String eventName, String paramKey, String value) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(paramKey, value);
        FlurryAgent.logEvent(eventName, params);
    }

    /**
     * If both keys are equal, the second value replaces the first in the map, so only one
     * parameter is logged.
     */
    public void sendEventWithParam(String eventName, String paramKey1, String value1,
                                   String paramKey2, String value2) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(paramKey1, value1);
        params.put(paramKey2, value2);
        FlurryAgent.logEvent(eventName, params);
    }

}
