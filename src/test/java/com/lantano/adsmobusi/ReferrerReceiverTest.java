/*
 * Broadcasts referrer intents to the app's own package and checks the receiver: an install
 * referrer sends a pixel request and stores a company in both the default and the package-named
 * preferences, which later ad requests carry, while other actions do nothing.
 */
package com.lantano.adsmobusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lantano.GameTest;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;

public class ReferrerReceiverTest extends GameTest {

    private void sendReferrer(String action, String referrer) throws InterruptedException {
        // setPackage keeps the broadcast to this app's receivers; settle then lets the pixel task
        // run.
        activity.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra("referrer", referrer));
        settle();
    }

    @Test
    public void installReferrerSendsThePixelAndStoresTheCompanyForAdRequests() throws Exception {
        sendReferrer("com.android.vending.INSTALL_REFERRER", "a_b_c");
        // Here a_b_c yields the hash a_b in the pixel and the company c in both stores.
        assertEquals(1, requests("pixel.tracker.example/pixel.php/?service=1234&hash=a_b").size());
        assertEquals("c", PreferenceManager.getDefaultSharedPreferences(app).getString("company", null));
        assertEquals("c", app.getSharedPreferences(app.getPackageName(), 0).getString("company", null));

        new LantanoAd(activity).load("banner_png");
        settle();
        assertEquals(1, requests("id_zone=banner_png&company=c&").size());
    }

    @Test
    public void aReferrerBeforeTheGameFirstStartsStillReachesUnity() throws Exception {
        // With no current Unity activity, the company still lands in the package-named
        // preferences.
        UnityPlayer.currentActivity = null;
        sendReferrer("com.android.vending.INSTALL_REFERRER", "a_b_c");
        assertEquals("c", app.getSharedPreferences(app.getPackageName(), 0).getString("company", null));
    }

    @Test
    public void otherActionsAndPlainReferrers() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        sendReferrer("com.example.OTHER", "a_b_c");
        assertTrue(server.requests().isEmpty());
        assertFalse(preferences.contains("company"));

        // A referrer with no underscores goes whole into the hash and stores the organic default.
        sendReferrer("com.android.vending.INSTALL_REFERRER", "plain");
        assertEquals(1, requests("?service=1234&hash=plain").size());
        assertEquals("organic", preferences.getString("company", null));
    }
}
