/*
 * A single static instance lets the interstitial activity, which holds no ad object, reach the
 * current listener. Each event is dropped while no listener is set, and setListener replaces the
 * one before.
 */
package com.lantano.adsmobusi;

/**
 * Passes LantanoAdActivity's events on to the one listener it holds (the last LantanoAd made).
 */
class InterstitialEventBus implements InterstitialEventBusListener {
    private final static InterstitialEventBus instance = new InterstitialEventBus();
    private InterstitialEventBusListener listener;

    private InterstitialEventBus() {
    }

    static InterstitialEventBus getInstance() {
        return instance;
    }

    void setListener(InterstitialEventBusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAdScreenClosed() {
        if (listener != null) listener.onAdScreenClosed();
    }

    @Override
    public void onAdScreenShowed() {
        if (listener != null) listener.onAdScreenShowed();
    }

    @Override
    public void onAdInterstitialClicked() {
        if (listener != null) listener.onAdInterstitialClicked();
    }
}
