/*
 * Builds GCMLantano against the stub server over plain HTTP and checks what it sends and what it
 * stores. A registration is sent once and kept in the default preferences only when the server
 * accepts it, and bad arguments throw.
 */
package com.lantano.gcmunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lantano.GameTest;

import org.junit.Test;

public class GCMLantanoTest extends GameTest {

    /**
     * Addresses the stub server's HTTP port directly, not through the proxy, so the server records
     * each request as a bare path with its query.
     */
    private String serviceUrl(String path) {
        return "http://127.0.0.1:" + server.port() + path;
    }

    @Test
    public void registrationIsReportedAndKeptOnlyOnce() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        new GCMLantano(activity, "DungeonRaid", serviceUrl("/push/register.php"));
        settle();
        String gcmId = preferences.getString("gcm_id", "");
        String user = preferences.getString("gcm_user_id", "");
        assertEquals(9, user.length());
        assertEquals(gcmId, server.registrations().get("DungeonRaid/" + user));

        // A second instance, built when an id is already stored, must not register again: the
        // server still holds exactly one request in all.
        new GCMLantano(activity, "DungeonRaid", serviceUrl("/push/register.php"));
        settle();
        assertEquals(1, requests("/push/register.php?reg=" + gcmId + "&app=DungeonRaid&user=" + user).size());
        assertEquals(1, server.requests().size());
    }

    @Test
    public void anotherAnswerStoresNothing() throws Exception {
        new GCMLantano(activity, "DungeonRaid", serviceUrl("/sdk/pixel.php"));
        settle();

        // The stub answers pixel.php with an empty 200 instead of a registration result, so gcm_id
        // must stay unset.
        assertEquals(1, requests("/sdk/pixel.php?reg=").size());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("gcm_id"));
    }

    @Test
    public void inputIsChecked() {
        assertThrows(RuntimeException.class, () -> new GCMLantano(activity, " ", serviceUrl("/push/register.php")));
        assertThrows(RuntimeException.class, () -> new GCMLantano(activity, "DungeonRaid", ""));
        assertThrows(RuntimeException.class, () -> new GCMLantano(activity, "DungeonRaid", "not a url"));
    }
}
