/*
 * Opens interstitials as the game does: loads a zone through LantanoAd, optionally asks it to
 * show, takes the activity start it requested and builds that LantanoAdActivity. The tests then
 * check the chosen ad view, the pixel, the link click, the delayed close button and the timeout.
 */
package com.lantano.adsmobusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.lantano.GameTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class LantanoAdActivityTest extends GameTest {

    /**
     * With showInterstitial false the zone must start the screen by itself at load; otherwise
     * there is no started intent and getComponent fails the test.
     */
    private LantanoAdActivity open(String zone, boolean showInterstitial) throws Exception {
        LantanoAd ad = new LantanoAd(activity);
        ad.load(zone, listener);
        settle();
        if (showInterstitial) ad.showInterstitial();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LantanoAdActivity.class.getName(), intent.getComponent().getClassName());
        LantanoAdActivity screen = Robolectric.buildActivity(LantanoAdActivity.class, intent).setup().get();
        settle();
        return screen;
    }

    @Test
    public void interstitialOpensIsClickedAndClosed() throws Exception {
        LantanoAdActivity screen = open("interstitial_image", true);
        View root = screen.findViewById(android.R.id.content);
        // In tree order the ad image comes first and the close button second, the order in which
        // the activity adds them.
        ImageView image = find(root, ImageView.class).get(0);
        ImageView close = find(root, ImageView.class).get(1);
        assertEquals(480, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The exact list shows that only the load and open have been reported so far, no click or
        // close yet.
        assertEquals(Arrays.asList("onAdsLoaded[INTERSTITIAL, interstitial_image]", "onAdScreenOpened"), calls);
        assertEquals(1, requests("pixel.php?id_ad=4").size());

        image.performClick();
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.example.com/offer/4", link.getDataString());
        assertTrue(calls.contains("onAdInterstitialClicked"));

        assertEquals(View.GONE, close.getVisibility());
        // The button is still hidden after settling, so the close delay is above zero, and it must
        // show within two seconds.
        advance(2);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(screen.isFinishing());
        assertEquals("onAdScreenClosed", calls.get(calls.size() - 1));
    }

    @Test
    public void autoInterstitialOpensAtLoad() throws Exception {
        open("banner_interstitial", false);

        assertTrue(calls.contains("onAdScreenOpened"));
        assertEquals(1, requests("pixel.php?id_ad=7").size());
    }

    @Test
    public void videoInterstitialPlaysAndClosesAfterItsTimeout() throws Exception {
        LantanoAdActivity screen = open("interstitial_video", true);
        VideoView video = find(screen.findViewById(android.R.id.content), VideoView.class).get(0);
        assertEquals("http://apps.adnetwork.example/sdk/video/interstitial.mp4", shadowOf(video).getVideoURIString());

        // Still open at 14 seconds and finishing at 15, which pins the zone's timeout to fifteen
        // seconds.
        advance(14);
        assertFalse(screen.isFinishing());
        advance(1);
        assertTrue(screen.isFinishing());
        assertTrue(calls.contains("onAdScreenClosed"));
    }
}
