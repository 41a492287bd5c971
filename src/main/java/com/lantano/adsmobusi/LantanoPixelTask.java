/*
 * Sends one tracking-pixel request for a URL off the main thread, with no result.
 */
package com.lantano.adsmobusi;

import android.os.AsyncTask;

class LantanoPixelTask extends AsyncTask<Void, Void, Void> {

    private final String url;

    LantanoPixelTask(String url) {
        this.url = url;
    }

    @Override
    protected Void doInBackground(Void... params) {
        AdRequest.sendPixelRequest(url);
        return null;
    }
}
