/*
 * Callbacks ImageLoader makes on the main thread with its result.
 */
package com.lantano.adsmobusi;

interface ImageLoaderListener {
    void onImagesLoadCompleted(AdInfo adInfo);
    void onImagesLoadFailed();
}
