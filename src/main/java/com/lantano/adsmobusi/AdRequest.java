/*
 * Talks to the ad server over HttpURLConnection. getAdData sends a GET with zone, company and
 * width, adds the token and stored cookies, checks the JSON "status" field, and turns each element
 * of "data" into an AdInfo. sendPixelRequest and sendReferrerRequest send GETs whose bodies are
 * never read. The static cookieManager is filled from Set-Cookie headers in getHttpResponse and
 * replayed by makeHeaders, so later requests carry cookies from earlier replies. Every call blocks
 * the calling thread, and most failures are logged or swallowed rather than thrown.
 */
package com.lantano.adsmobusi;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdRequest {

    private static final String URL_AD = "https://apps.adnetwork.example/sdk/service.php";
    private static final String URL_BASE = "https://apps.adnetwork.example/sdk";
    private static final String TOKEN = "YOUR_API_TOKEN";
    /**
     * sendReferrerRequest replaces the two bracketed placeholders with URL-encoded values.
     */
    private static final String URL_REFERRER = "https://pixel.tracker.example/pixel.php/?service=[[SERVICE]]&hash=[[HASH]]";
    /**
     * Shared by every call in the process; it is a different object from the manager that
     * getAdData installs as the default handler.
     */
    private static CookieManager cookieManager = new CookieManager();

    //**********************************************************************************************
    // HTTP METHODS
    //**********************************************************************************************

    private static void makeHeaders(HttpURLConnection connection, String token) {
        // Sent even though the requests built here are GETs with no body.
        connection.setRequestProperty("Content-type", "application/json");
        connection.setRequestProperty("token", token);

        // Joins each stored cookie's string form with ";"; an empty store gives an empty Cookie
        // header.
        connection.setRequestProperty("Cookie",TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
    }

    //**********************************************************************************************
    // HTTP RESPONSE PARSER
    //**********************************************************************************************

    private static String parseStatusResponse(String stringResponse, boolean parseMessage) {
        // Returns "OK" for any status other than "KO" (compared ignoring case), including unknown
        // values. It returns "KO" when the status is KO or when parsing fails, for example on the
        // plain "KO" string or the empty string that the request code returns on error.
        try {
            ResponseStatusData responseStatusData = new ResponseStatusData();
            JSONObject parser = new JSONObject(stringResponse);

            responseStatusData.setStatus(parser.getString("status"));

            if (!responseStatusData.getStatus().equalsIgnoreCase(Constants.HTTPResponse.KO.toString())) {
                return Constants.HTTPResponse.OK.toString();
            }

            // Only reached on a KO status; a missing data.msg throws here and is caught below, so
            // the result is still KO.
            if (parseMessage) {
                responseStatusData.setMessage(parser.getJSONObject("data").getString("msg"));
                LantanoAdLog.d(responseStatusData.getMessage());
            }

        } catch (Exception e) {
            LantanoAdLog.d("Unknown error parsing response");
        }

        return Constants.HTTPResponse.KO.toString();
    }

    /**
     * Scratch holder used only inside parseStatusResponse to carry the parsed status and message.
     */
    static class ResponseStatusData {

        private String status;
        private String message;

        String getStatus() {
            return status;
        }

        void setStatus(String status) {
            this.status = status;
        }

        String getMessage() {
            return message;
        }

        void setMessage(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return "ResponseStatusData{" +
                    "status='" + status + '\'' +
                    ", message='" + message + '\'' +
                    '}';
        }
    }

    //**********************************************************************************************
    // GET AD DATA
    //**********************************************************************************************

    static AdInfo[] getAdData(String zoneId, String company, int width) {
        // Installs a fresh manager as the process-wide default CookieHandler on each call; every
        // HttpURLConnection in the process uses that default, and the static cookieManager field
        // is separate from it.
        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);

        String response = doGetRequest(URL_AD, zoneId, company, width);
        String status = parseStatusResponse(response, true);

        // A null result covers a failed request, a KO status, and a body whose "data" could not be
        // parsed.
        if (status.equalsIgnoreCase(Constants.HTTPResponse.OK.toString())) {
            return parseAdsResponse(response);
        }

        return null;
    }

    private static String doGetRequest(String serviceUrl, String zoneId, String company, int width) {

        HttpURLConnection urlConnection = null;
        String jsonResponse;

        try {
            // zoneId and company are URL-encoded but width is appended as is, for example zone "a
            // b", company "x" and width 320 give ?id_zone=a%20b&company=x&width=320.
            String urlFinal = serviceUrl + "?id_zone=" + Uri.encode(zoneId) + "&company="
                    + Uri.encode(company) + "&width=" + width;
            URL url = new URL(urlFinal);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);

            makeHeaders(urlConnection, TOKEN);

            urlConnection.connect();
            jsonResponse = getHttpResponse(urlConnection);

        } catch (Exception e) {
            // A bad URL, a timeout or an I/O failure all give the literal "KO". That string is not
            // JSON, so parseStatusResponse reports KO.
            jsonResponse = Constants.HTTPResponse.KO.toString();
        } finally {
            // The connection is disconnected on success and on failure.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return jsonResponse;
    }

    /**
     * Returns one AdInfo per element of "data", in order; an empty array gives an empty AdInfo[],
     * and a JSONException anywhere discards the whole batch and returns null.
     */
    private static AdInfo[] parseAdsResponse(String jsonString) {
        AdInfo[] ads;
        try {
            JSONObject jsonResponse = new JSONObject(jsonString);
            JSONArray data = jsonResponse.getJSONArray("data");

            ads = new AdInfo[data.length()];
            for(int i=0; i<data.length(); i++) {
                JSONObject jsonAd = data.getJSONObject(i);
                ads[i] = getInfoFromJSON(jsonAd);
            }
        } catch (JSONException e) {
            ads = null;
            LantanoAdLog.d("Unknown error parsing response");
        }
        return ads;
    }

    /**
     * Every key is required, so one missing or mistyped field throws a JSONException and fails the
     * whole response in parseAdsResponse.
     */
    private static AdInfo getInfoFromJSON(JSONObject json) throws JSONException {
        AdInfo ad = new AdInfo();
        ad.setZoneId(json.getString("id_zone"));
        ad.setTypeAdvert(LantanoAdType.values()[json.getInt("type_advert")]);
        ad.setBannerSize(json.getInt("banner_size"));
        ad.setAuto(json.getInt("auto"));
        ad.setTimeout(json.getInt("timeout"));
        ad.setClose(json.getInt("close"));
        ad.setRepeatTime(json.getInt("repeat_time"));
        ad.setPosition(json.getInt("position"));
        ad.setImgUrlPortrait(json.getString("img_url_portrait"));
        ad.setImgUrlLandscape(json.getString("img_url_landscape"));
        ad.setVideoUrl(json.getString("video_url"));
        ad.setMute(json.getInt("mute"));
        ad.setLinkUrl(json.getString("link_url"));
        ad.setPixelUrl(json.getString("pixel_url"));

        return ad;
    }

    private static String getHttpResponse(HttpURLConnection urlConnection) throws IOException {
        InputStream in = null;
        final Map<String, List<String>> headerFields = urlConnection.getHeaderFields();

        // Cookies are stored before the body is read, so they are kept even if reading the body
        // fails.
        final List<String> cookiesHeader = headerFields.get("Set-Cookie");

        if(cookiesHeader != null)
        {
            for (String cookie : cookiesHeader)
            {
                // Only the first cookie that HttpCookie.parse returns from each header is kept,
                // and it is stored under a null URI.
                cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
            }
        }

        final String lengthS = urlConnection.getHeaderField("Content-Length");
        String jsonResponse = "";
        // If getInputStream throws (which HttpURLConnection does for error statuses) or
        // Content-Length is not a number, the catch leaves the empty string as the result.
        try {
            in = urlConnection.getInputStream();
            // Without a Content-Length (a chunked reply) the body is read to its end
            jsonResponse = readIS(in, lengthS == null ? Integer.MAX_VALUE : Integer.parseInt(lengthS));
        } catch (Exception e) {

        } finally {
            // Closing the stream here can throw an IOException, which getHttpResponse passes to
            // its caller.
            if (in != null) {
                in.close();
            }
        }
        return jsonResponse;
    }

    //**********************************************************************************************
    // SEND CLICK
    //**********************************************************************************************

    static void sendPixelRequest(String pixelUrl) {
        // Sends a bare GET with no token or cookie header. getResponseCode makes the request go
        // out and its status be read, and the body is ignored. Any error, including a null or
        // malformed URL, is swallowed.
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(pixelUrl);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);

            urlConnection.connect();

            urlConnection.getResponseCode();
        } catch (Exception e) {

        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    static void sendReferrerRequest(String campaignId, String hash) {
        HttpURLConnection urlConnection = null;
        try {
            // For campaignId "c1" and hash "h", the query becomes ?service=c1&hash=h; each value
            // is encoded before it is substituted.
            String finalUrl = URL_REFERRER.replace("[[SERVICE]]", Uri.encode(campaignId));
            finalUrl = finalUrl.replace("[[HASH]]", Uri.encode(hash));

            URL url = new URL(finalUrl);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);

            urlConnection.connect();

            urlConnection.getResponseCode();

            // Logged only after a response code has been received, so a failed send leaves no log
            // line.
            LantanoAdLog.d("ReferrerReceiver sent");
        } catch (Exception e) {

        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Reads until len chars have been read or the stream ends, whichever comes first, for example
     * len 10000 takes one read of 8192 chars and then one of 1808. len is a byte count from
     * Content-Length, but total counts chars, so multi-byte UTF-8 text ends the loop at end of
     * stream instead. The reader is not closed here; the caller closes the stream.
     */
    private static String readIS(InputStream in, int len) throws IOException {
        Reader reader = new InputStreamReader(in, "UTF-8");
        StringBuilder sb = new StringBuilder();
        char[] c = new char[8192];
        // A single read may return only part of the stream
        int total = 0;
        int count;
        while (total < len && (count = reader.read(c, 0, Math.min(c.length, len - total))) != -1) {
            sb.append(c, 0, count);
            total += count;
        }
        return sb.toString();
    }
}
