/*
 * Sends a campaign's install referrer through AdRequest off the main thread, giving no result or
 * callback to anyone.
 */
package com.lantano.adsmobusi;

import android.os.AsyncTask;

class LantanoReferrerTask extends AsyncTask<Void, Void, Void> {

    private final String campaignId;
    private final String referrer;

    LantanoReferrerTask(String campaignId, String referrer) {
        this.campaignId = campaignId;
        this.referrer = referrer;
    }

    @Override
    protected Void doInBackground(Void... params) {
        AdRequest.sendReferrerRequest(campaignId, referrer);
        return null;
    }
}
