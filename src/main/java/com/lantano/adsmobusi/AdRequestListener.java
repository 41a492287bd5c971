package com.lantano.adsmobusi;

/**
 * Callback with one method for loaded AdInfo entries and one for failure.
 */
interface AdRequestListener {
    void onAdInfoLoaded(AdInfo[] ads);
    void onAdInfoFailed();
}
