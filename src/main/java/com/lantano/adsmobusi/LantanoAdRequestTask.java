/*
 * Captures the zone, the stored company and the screen width on the calling thread, asks AdRequest
 * for the zone's ads off the main thread, and reports on the main thread: a null array means
 * failure, and any array, even an empty one, counts as loaded.
 */
package com.lantano.adsmobusi;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

/**
 * Asks the ad server for a zone's ads, with the company that ReferrerReceiver stored.
 */
class LantanoAdRequestTask extends AsyncTask<Void, Void, AdInfo[]> {

    private final String zoneId;
    private final String company;
    private final int width;
    private final AdRequestListener listener;

    LantanoAdRequestTask(Context context, String zoneId, AdRequestListener listener) {
        this.zoneId = zoneId;
        // organic is used until a company has been stored.
        this.company = PreferenceManager.getDefaultSharedPreferences(context).getString("company", "organic");
        this.width = context.getResources().getDisplayMetrics().widthPixels;
        this.listener = listener;
    }

    @Override
    protected AdInfo[] doInBackground(Void... params) {
        return AdRequest.getAdData(zoneId, company, width);
    }

    @Override
    protected void onPostExecute(AdInfo[] ads) {
        if (ads == null) {
            listener.onAdInfoFailed();
        } else {
            listener.onAdInfoLoaded(ads);
        }
    }
}
