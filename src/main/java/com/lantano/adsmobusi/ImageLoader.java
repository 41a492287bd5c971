/*
 * Fetches the non-empty image URLs of one AdInfo over HTTP GET on a background thread, stores the
 * bytes in that same AdInfo and hands it to the listener on the main thread. A failure in either
 * download fails the whole load, so the listener gets onImagesLoadFailed rather than a half-filled
 * ad.
 */
package com.lantano.adsmobusi;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an ad's portrait and landscape images into it. An empty URL is passed over.
 */
class ImageLoader extends AsyncTask<AdInfo, Void, AdInfo> {

    private final ImageLoaderListener listener;

    ImageLoader(ImageLoaderListener listener) {
        this.listener = listener;
    }

    @Override
    protected AdInfo doInBackground(AdInfo... adInfos) {
        AdInfo adInfo = adInfos[0];
        try {
            // Portrait goes first; if the landscape download then throws, the portrait bytes
            // already set stay in the AdInfo even though null is returned.
            if (!adInfo.getImgUrlPortrait().isEmpty()) adInfo.setImgPortrait(download(adInfo.getImgUrlPortrait()));
            if (!adInfo.getImgUrlLandscape().isEmpty()) adInfo.setImgLandscape(download(adInfo.getImgUrlLandscape()));
            return adInfo;
        } catch (IOException e) {
            LantanoAdLog.d("Error downloading the ad's images: " + e);
            // Null is the failure signal that onPostExecute checks for.
            return null;
        }
    }

    @Override
    protected void onPostExecute(AdInfo adInfo) {
        if (adInfo == null) {
            listener.onImagesLoadFailed();
        } else {
            listener.onImagesLoadCompleted(adInfo);
        }
    }

    /**
     * Reads the whole response body into memory in 8192-byte chunks, and disconnects even when the
     * connection or the read fails.
     */
    private static byte[] download(String imageUrl) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(imageUrl).openConnection();
        try {
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = urlConnection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            return out.toByteArray();
        } finally {
            urlConnection.disconnect();
        }
    }
}
