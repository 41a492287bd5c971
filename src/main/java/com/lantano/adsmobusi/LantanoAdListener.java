/*
 * Callbacks an app gets for a zone's load result and for its banner and full-screen ad events.
 */
package com.lantano.adsmobusi;

public interface LantanoAdListener {
    void onAdsLoaded(LantanoAdType adType, String zoneId);
    void onAdReceiveFailed(String zoneId);
    void onAdBannerShowed();
    void onAdBannerClosed();
    void onAdBannerClicked();
    void onAdInterstitialClicked();
    void onAdScreenClosed();
    void onAdScreenOpened();
}
