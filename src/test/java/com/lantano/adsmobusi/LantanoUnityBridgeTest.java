/*
 * Exercises the static bridge a Unity game calls by zone id: a banner load with position 5 lands
 * at the bottom centre of the content, each callback is logged under the Unity tag as a
 * LantanoListener message, refresh and clear act on the loaded ad, and an interstitial zone can be
 * shown by its id.
 */
package com.lantano.adsmobusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.widget.FrameLayout;

import com.lantano.GameTest;

import org.junit.Test;

import java.util.Arrays;

public class LantanoUnityBridgeTest extends GameTest {

    @Test
    public void bannerGoesIntoTheContentAndEveryCallbackToUnity() throws Exception {
        LantanoUnityBridge.load(activity, "banner_png", 5);
        settle();
        LantanoAd ad = find(content(), LantanoAd.class).get(0);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER, ((FrameLayout.LayoutParams) ad.getLayoutParams()).gravity);
        assertEquals(Arrays.asList("LantanoListener.onAdBannerShowed()", "LantanoListener.onAdsLoaded(BANNER)"), logs("Unity"));

        LantanoUnityBridge.refresh("banner_png");
        settle();
        assertEquals(2, requests("id_zone=banner_png").size());

        LantanoUnityBridge.clear(activity);
        assertTrue(find(content(), LantanoAd.class).isEmpty());

        LantanoUnityBridge.load(activity, "interstitial_image", 3);
        settle();
        LantanoUnityBridge.showInterstitial("interstitial_image");
        assertEquals(LantanoAdActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The refresh adds one message after the banner's two, so the interstitial's load is at
        // index 3.
        assertEquals("LantanoListener.onAdsLoaded(INTERSTITIAL)", logs("Unity").get(3));
    }
}
