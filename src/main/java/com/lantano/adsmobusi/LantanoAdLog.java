/*
 * Debug logging for the ad package under one fixed tag.
 */
package com.lantano.adsmobusi;

import android.util.Log;

class LantanoAdLog {

    private static final String TAG = "LantanoAd";

    static void d(String message) {
        Log.d(TAG, message);
    }
}
