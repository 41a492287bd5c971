/*
 * Drives LantanoFlurryUnityClient through init and two events, then compares the lines the
 * FlurryAgent stub logged: the key, the package and the location setting, followed by one line per
 * event.
 */
package com.lantano.flurryunityclient;

import static org.junit.Assert.assertEquals;

import com.lantano.GameTest;

import org.junit.Test;

import java.util.Arrays;

public class LantanoFlurryUnityClientTest extends GameTest {

    @Test
    public void eventsAreLoggedAfterInit() {
        LantanoFlurryUnityClient client = new LantanoFlurryUnityClient(activity);
        client.init("KEY");
        client.sendEvent("level_completed", "level", "3");
        client.sendEventWithParam("item_bought", "item", "sword", "item", "shield");

        // The key item is given twice, and only its last value is expected in the log, so sword is
        // overwritten by shield.
        assertEquals(Arrays.asList("init KEY for com.lantano.dungeonraid, report location true",
                "event level_completed {level=3}", "event item_bought {item=shield}"), logs("FlurryAgent"));
    }
}
