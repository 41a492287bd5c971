/*
 * Registers the device with Google Cloud Messaging and reports the registration to a web service.
 * The result is cached in the default shared preferences for one week. init validates its
 * arguments and the Constants values, cancels the pending notification, loads the cached fields,
 * and starts RegisterGCMUser in the background. The task registers again when the id is empty, the
 * app version changed, the cache expired, or the user id is empty. When the new id differs from
 * the cached one, it creates a new 9-digit user id and sends a GET request. The data is saved only
 * if the response body is exactly "11".
 */
package com.lantano.gcmunityplugin;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class GCMLantano {

  /**
   * 1000 * 3600 * 24 * 7 = 604,800,000 ms. This is below the int maximum, so the int arithmetic
   * does not overflow before the value widens to long.
   */
  private static final long EXPIRATION_TIME_MS = 1000 * 3600 * 24 * 7;
  private static final String GCM_APP_VERSION = "gcm_app_version";
  private static final String GCM_EXPIRATION_TIME = "gcm_expiration_time";
  private static final String GCM_ID = "gcm_id";
  private static final String GCM_USER_ID = "gcm_user_id";
  private final Context context;
  private GoogleCloudMessaging googleCloudMessaging;
  private static final String LANTANO_SERVICE_RESPONSE_OK = "11";
  /**
   * With no cached time, currentTimeMillis() is greater than Long.MIN_VALUE, so a fresh install
   * counts as expired.
   */
  private static final long GCM_EXPIRATION_TIME_DEFAULT = Long.MIN_VALUE;
  /**
   * With no cached version, the value differs from any positive versionCode, so the cache counts
   * as outdated.
   */
  private static final int GCM_APP_VERSION_DEFAULT = Integer.MIN_VALUE;
  private static final int GCM_USER_ID_LENGTH = 9;

  private String gcmId;
  private int gcmAppVersion;
  private long gcmExpirationTime;
  private String gcmUserId;
  private String lantanoServiceURL;
  private String appName;

  private SharedPreferences preferences;

  /**
   * Leaves preferences and the cached fields unset, so init must run before registration can
   * happen.
   */
  public GCMLantano(Context context) {
    this.context = context;
  }

  public GCMLantano(Context context, String appName, String lantanoServiceURL) {
    this.context = context;
    init(appName, lantanoServiceURL);
  }

  public void init (String appName, String lantanoServiceURL) {

    if (appName == null || appName.trim().equals("")) {
      throw new RuntimeException("You must specify an appName");
    }

    if (lantanoServiceURL == null || lantanoServiceURL.trim().equals("")) {
      throw new RuntimeException("You must specify a lantanoServiceURL");
    }

    if (!Patterns.WEB_URL.matcher(lantanoServiceURL).matches()) {
      throw new RuntimeException("The specified lantanoServiceURL is not valid");
    }

    if (Constants.NOTIFICATION_GCM_TITLE.trim().equals("")) {
      throw new RuntimeException("You must specify a notification title into GCMIntentService.class");
    }

    if (Constants.GCM_SENDER_ID == null | Constants.GCM_SENDER_ID.trim().equals("")) {
      throw new RuntimeException("You must specify a GCM_SENDER_ID");
    }

    this.appName = appName;
    this.lantanoServiceURL = lantanoServiceURL;

    preferences = PreferenceManager.getDefaultSharedPreferences(context);

    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Clears any notification GCMIntentService posted under the same id once the app starts
    // messaging again.
    notificationManager.cancel(Constants.NOTIFICATION_GCM_ID);

    // Must follow the preferences assignment above, because it reads from them.
    getGcmUserData(context);

    // register and the HTTP request block, so they run off the calling thread.
    new RegisterGCMUser().execute();
  }

  private void getGcmUserData(Context context) {
    gcmId = preferences.getString(GCM_ID, "");
    gcmAppVersion = preferences.getInt(GCM_APP_VERSION, GCM_APP_VERSION_DEFAULT);
    gcmExpirationTime = preferences.getLong(GCM_EXPIRATION_TIME, GCM_EXPIRATION_TIME_DEFAULT);
    gcmUserId = preferences.getString(GCM_USER_ID, "");

    // Clears a stale id. For example, with a cached version 5 and a current version 6, gcmId
    // becomes "" and the check in the task later sees a changed id.
    if (gcmId.trim().equals("") || gcmAppVersion != getAppVersion(context) || System.currentTimeMillis() > gcmExpirationTime) {
      gcmId = "";
    }
  }

  /**
   * A NameNotFoundException for the app's own package is rethrown unchecked. Inside the task, the
   * catch-all absorbs it.
   */
  private static int getAppVersion(Context context) {
    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException("App version cannot be found " + e);
    }
  }


  /**
   * Expiration is now plus 604,800,000 ms. commit writes synchronously, which is acceptable
   * because it is called from the background task.
   */
  private void setRegistrationId(Context context, String gcmUserId, String googleCloudMessagingId) {
    final SharedPreferences.Editor editor = preferences.edit();
    editor.putString(GCM_USER_ID, gcmUserId);
    editor.putString(GCM_ID, googleCloudMessagingId);
    editor.putInt(GCM_APP_VERSION, getAppVersion(context));
    editor.putLong(GCM_EXPIRATION_TIME, System.currentTimeMillis() + EXPIRATION_TIME_MS);
    editor.commit();
  }

  private class RegisterGCMUser extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      try {

        if (googleCloudMessaging == null) {
          googleCloudMessaging = GoogleCloudMessaging.getInstance(context);
        }

        // Every condition compares against the fields loaded by getGcmUserData, so it uses the
        // cache as it was at init.
        if (gcmId.trim().equals("") || getAppVersion(context) != gcmAppVersion || System.currentTimeMillis() > gcmExpirationTime || gcmUserId.trim().equals("")) {
          final String newGoogleCloudMessagingId = googleCloudMessaging.register(Constants.GCM_SENDER_ID);
          // An equal id is possible only when the cached id survived the reset and just the user
          // id was empty. In that case nothing is sent or saved.
          if (!gcmId.equals(newGoogleCloudMessagingId)) {
            // A new random user id is created for each changed registration. Leading zeros are
            // kept because the id is a string.
            gcmUserId = getRandomNumberString(GCM_USER_ID_LENGTH);

            // Passes the registration id, app name and user id as the query parameters reg, app
            // and user.
            URL url = new URL(lantanoServiceURL+"?reg="+newGoogleCloudMessagingId+"&app="+appName+"&user="+gcmUserId);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            StringBuilder total = new StringBuilder();
            try (BufferedReader in = new BufferedReader(
              new InputStreamReader(con.getInputStream()))) {
              String inputLine;
              while ((inputLine = in.readLine()) != null) {
                // Lines are joined without separators, so a body of "1" and "1" on two lines also
                // reads as "11".
                total.append(inputLine);
              }
            } finally {
              con.disconnect();
            }

            Log.v("GCM", total.toString());

            // Any other body, or an exception, leaves the preferences unchanged, so the next init
            // tries again.
            if (total.toString().equals(LANTANO_SERVICE_RESPONSE_OK)) {
              setRegistrationId(context, gcmUserId, newGoogleCloudMessagingId);
            }

          }
        }
      } catch (Exception e) {
      }

      return null;
    }

  }

  /**
   * Each digit is picked uniformly by indexing "0123456789" with nextInt(10). For example, 9
   * digits give a string such as "004815162".
   */
  private String getRandomNumberString(int digits) {
    int i;
    Random rnd = new Random ();
    StringBuilder sb = new StringBuilder (digits);
    String numbers = "0123456789";
    for (i=0; i<digits; i++) {
      sb.append(numbers.charAt(rnd.nextInt(numbers.length())));
    }
    return sb.toString();
  }
}
