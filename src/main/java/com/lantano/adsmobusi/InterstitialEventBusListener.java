/*
 * Events the interstitial screen reports: shown, clicked and closed.
 */
package com.lantano.adsmobusi;

interface InterstitialEventBusListener {
    void onAdScreenClosed();
    void onAdScreenShowed();
    void onAdInterstitialClicked();
}
