/*
 * Drives LantanoAd as a game would, adding it to the activity's content and loading stub-server
 * zones. The tests check banner sizes, link tags, pixels and the order of listener calls, auto
 * banners that come and go on their own timers, refresh and pause, and the zone and permission
 * checks.
 */
package com.lantano.adsmobusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lantano.GameTest;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

public class LantanoAdTest extends GameTest {

    /**
     * Afterwards the content holds one child from the activity plus the ad, so an auto banner
     * shows up as child index 2 and its removal brings the count back to 2.
     */
    private LantanoAd load(String zone) throws InterruptedException {
        LantanoAd ad = new LantanoAd(activity);
        content().addView(ad);
        ad.load(zone, listener);
        settle();
        return ad;
    }

    private ImageView shownIn(View parent, Class<? extends ImageView> type) {
        // The exact class has to match, since find with ImageView also returns GifImageView views;
        // only the visible one counts.
        for (ImageView view : find(parent, type)) if (view.getClass() == type && view.getVisibility() == View.VISIBLE) return view;
        return null;
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void manualBannerShowsInsideTheViewAtItsScaledSize() throws Exception {
        LantanoAd ad = load("banner_png");

        ImageView banner = shownIn(ad, ImageView.class);
        // At xhdpi, 2 px per dp, the 320 by 50 size doubles to 640 by 100.
        assertEquals(640, banner.getLayoutParams().width);
        assertEquals(100, banner.getLayoutParams().height);
        assertEquals("http://www.example.com/offer/1", banner.getTag());
        assertEquals(1, requests("https://apps.adnetwork.example/sdk/service.php?id_zone=banner_png").size());
        assertEquals(1, requests("pixel.php?id_ad=1").size());
        // For a banner the shown event comes before onAdsLoaded.
        assertEquals(Arrays.asList("onAdBannerShowed", "onAdsLoaded[BANNER, banner_png]"), calls);
    }

    @Test
    public void gifBannerShowsThroughGifImageView() throws Exception {
        LantanoAd ad = load("banner_gif");

        ImageView banner = shownIn(ad, GifImageView.class);
        assertEquals(320, banner.getLayoutParams().width);
        assertEquals(50, banner.getLayoutParams().height);
        assertEquals("http://www.example.com/offer/2", banner.getTag());
        assertEquals(Arrays.asList("onAdBannerShowed", "onAdsLoaded[BANNER, banner_gif]"), calls);
    }

    @Test
    public void autoBannerSlidesInOutAndComesBackAfterItsRepeatTime() throws Exception {
        load("banner_auto");
        // Index 2 is the auto banner's frame, added after the activity's view and the ad.
        FrameLayout layout = (FrameLayout) content().getChildAt(2);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) layout.getLayoutParams()).gravity);
        // 300 px at the default density, the width of the 300x250 size.
        assertEquals(300, layout.getChildAt(0).getLayoutParams().width);

        // Within six seconds the banner has gone and the zone has been requested again.
        advance(6);
        assertEquals(2, content().getChildCount());
        assertEquals(2, requests("id_zone=banner_auto").size());

        // Within 15 more seconds a new banner is on screen and the ad's pixel has been sent a
        // second time.
        advance(15);
        assertEquals(3, content().getChildCount());
        assertEquals(2, requests("pixel.php?id_ad=3").size());
    }

    @Test
    public void anotherZoneTakesTheAutoBannerOnScreenDown() throws Exception {
        LantanoAd ad = load("banner_auto");
        // Loading auto_once on the same ad takes the bottom banner down; the single remaining
        // banner frame is the top one.
        ad.load("auto_once");
        settle();

        assertEquals(3, content().getChildCount());
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) content().getChildAt(2).getLayoutParams()).gravity);
    }

    @Test
    public void closeButtonOfA300x250BannerClosesIt() throws Exception {
        load("banner_auto");
        FrameLayout layout = (FrameLayout) content().getChildAt(2);

        // Child 1 of the banner frame is its close button.
        layout.getChildAt(1).performClick();
        advance(1);
        assertEquals(2, content().getChildCount());
        assertTrue(calls.contains("onAdBannerClosed"));
        // Closing by hand does not request the zone again.
        assertEquals(1, requests("id_zone=banner_auto").size());
    }

    @Test
    public void bannerClickOpensTheLink() throws Exception {
        LantanoAd ad = load("banner_png");

        shownIn(ad, ImageView.class).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.example.com/offer/1", intent.getDataString());
        assertTrue(calls.contains("onAdBannerClicked"));
    }

    @Test
    public void refreshFetchesAndRedrawsTheBanner() throws Exception {
        LantanoAd ad = load("banner_png");

        ad.refresh();
        settle();
        assertEquals(2, requests("id_zone=banner_png").size());
        assertEquals(2, requests("pixel.php?id_ad=1").size());
        // Index 2 is the first call after the initial shown and loaded pair, so a refresh reports
        // shown again.
        assertEquals("onAdBannerShowed", calls.get(2));
    }

    @Test
    public void anAnswerWithoutAdsGivesOnAdReceiveFailed() throws Exception {
        // Each zone answers differently, from an unknown zone to an ad whose image is missing, and
        // each must give onAdReceiveFailed and nothing else.
        for (String zone : Arrays.asList("unknown_zone", "body_refused", "missing_field", "missing_image")) {
            calls.clear();
            load(zone);
            assertEquals(zone, Arrays.asList("onAdReceiveFailed[" + zone + "]"), calls);
        }
    }

    @Test
    public void aZoneMustBeGiven() {
        LantanoAd ad = new LantanoAd(activity);

        // Whitespace-only zones are refused like empty ones, and showInterstitial with no zone
        // loaded throws too.
        assertThrows(LantanoRuntimeException.class, () -> ad.load(""));
        assertThrows(LantanoRuntimeException.class, () -> ad.load("  ", listener));
        assertThrows(LantanoRuntimeException.class, () -> ad.setZoneId(" "));
        assertThrows(LantanoRuntimeException.class, ad::showInterstitial);
    }

    @Test
    public void aMissingPermissionThrowsFromTheConstructor() {
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);

        assertThrows(LantanoRuntimeException.class, () -> new LantanoAd(activity));
    }

    @Test
    public void repeatTimeZeroEndsTheAutoCycle() throws Exception {
        load("auto_once");
        FrameLayout layout = (FrameLayout) content().getChildAt(2);
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) layout.getLayoutParams()).gravity);

        // With a repeat time of 0 the banner leaves and the zone is never requested again.
        advance(6);
        assertEquals(2, content().getChildCount());
        assertEquals(1, requests("id_zone=auto_once").size());
    }

    @Test
    public void pauseCancelsTheScheduledRepeat() throws Exception {
        LantanoAd ad = load("banner_auto");
        advance(6);

        // Paused after the refetch, the next banner never appears: its pixel stays at one and only
        // the two base children remain.
        ad.pause();
        advance(30);
        List<String> pixels = requests("pixel.php?id_ad=3");
        assertEquals(1, pixels.size());
        assertEquals(2, content().getChildCount());
    }
}
