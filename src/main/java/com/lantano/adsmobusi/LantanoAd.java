/*
 * Shows the ads of one zone. load() fetches the zone's AdInfo entries through LantanoAdRequestTask
 * and passes each one through ImageLoader. Each loaded entry then appears in one of three forms: a
 * manual banner inside this FrameLayout, a sliding banner added to the activity content (or a
 * chosen root), or an interstitial started in LantanoAdActivity. A sliding banner runs a cycle: it
 * slides in, stays for its timeout, slides out, and is then re-requested through refreshAutoAd and
 * shown again after the repeat delay. The adInfos array, layoutBannerAuto and the two
 * handler/runnable pairs are state shared by these callbacks, and pause() cancels the pending
 * repeats. The context is cast to Activity for focus checks, window lookup and starting
 * activities, so the view must be built with an Activity context.
 */
package com.lantano.adsmobusi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

/**
 * View that fetches ads for a zone and shows banners inside itself (manual) or over the activity
 * content (auto), and launches interstitials through LantanoAdActivity.
 */
public final class LantanoAd extends FrameLayout {

    /**
     * Black at alpha 210 of 255, set behind the sliding banner only when its size is B300x250, so
     * the content under the overlay shows through dimmed; other sizes get a transparent
     * background.
     */
    private final static int TRANSLUCENT_BACKGROUND_COLOR = Color.argb(210 , 0 , 0 , 0);

    private final static int BANNER_MAX_WIDTH = 728;
    /**
     * Slide-in length in ms. It is also added to the timeout before the slide-out is posted, so
     * the banner stays fully in place for the whole timeout.
     */
    private final static int DURATION_ANIMATION_IN = 500;
    /**
     * Slide-out length in ms; removal of the banner and any new request wait for this animation to
     * end.
     */
    private final static int DURATION_ANIMATION_OUT = 500;

    private Context context;
    /**
     * The zone's entries, null until the first request succeeds. refreshAutoAd overwrites entries
     * of one type in place, and isRunning scans the array to tell whether images are still
     * missing.
     */
    private AdInfo[] adInfos;
    /**
     * load(String) compares this case-insensitively to choose between refreshing the stored
     * entries and making a new request.
     */
    private String zoneId;

    /**
     * Set only when a repeating auto interstitial is scheduled; pause() uses the pair to cancel
     * the pending launch.
     */
    private Handler handlerInterstitial;
    private Runnable runnableInterstitial;

    /**
     * Same as the interstitial pair, for the repeating sliding banner. Each refresh overwrites the
     * pair, so pause() cancels only the most recent post.
     */
    private Handler handlerBanner;
    private Runnable runnableBanner;

    /**
     * The sliding banner currently attached to the root, or null when none is on screen. The
     * banner repeat runnable shows a new one only while this is null.
     */
    private FrameLayout layoutBannerAuto;
    /**
     * Manual banner views, built once by createLayout and reused for every manual refresh;
     * inflateManualBanner makes at most one of them visible.
     */
    private ImageView imageBanner;
    private GifImageView gifView;

    private LantanoAdListener listener;

    /**
     * Parent for sliding banners; when null, the activity's android.R.id.content view is used both
     * to add and to remove them.
     */
    private ViewGroup rootLayoutForAnimatedBanner;

    /**
     * Shared by the manual views and every sliding banner view. The view tag holds the link URL
     * stored when the image was laid out. That URL is copied into each BANNER entry before the
     * link is opened, so the entry carries the URL of the banner that was tapped.
     */
    private final View.OnClickListener imageBannerOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view instanceof ImageView) {
                for (AdInfo adInfo : adInfos) {
                    if (adInfo.getTypeAdvert() == LantanoAdType.BANNER) {
                        adInfo.setLinkUrl(view.getTag().toString());
                        showClick(context , adInfo);
                        LantanoAdLog.d("Banner has been clicked");

                        // OnAdBannerClicked
                        if (listener != null) {
                            listener.onAdBannerClicked();
                        }
                    }
                }
            }
        }
    };

    /**
     * Registered on InterstitialEventBus in init. It only logs and forwards the interstitial
     * screen's open, close and click events to the current listener.
     */
    private final InterstitialEventBusListener interstitialEventBusListener = new InterstitialEventBusListener() {
        @Override
        public void onAdScreenClosed() {
            LantanoAdLog.d("Ad screen has been closed");

            // OnAdScreenClosed
            if (listener != null) {
                listener.onAdScreenClosed();
            }
        }

        @Override
        public void onAdScreenShowed() {
            LantanoAdLog.d("Ad screen has been opened");

            // OnAdScreenOpened
            if (listener != null) {
                listener.onAdScreenOpened();
            }
        }

        @Override
        public void onAdInterstitialClicked() {
            LantanoAdLog.d("Ad screen has been clicked");

            // OnAdInterstitialClicked
            if (listener != null) {
                listener.onAdInterstitialClicked();
            }
        }
    };

    /**
     * View built in code: there are no attributes, so the zone must come from setZoneId or
     * load(String) before load() works.
     */
    public LantanoAd(Context context) {
        super(context);
        init(context , null);
    }

    /**
     * View inflated from XML; init picks up the zone_id attribute if it isn't blank.
     */
    public LantanoAd(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context , attrs);
    }

    public LantanoAd(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context , attrs);
    }

    /**
     * Uses the zone from XML or setZoneId; with none set, load(String) throws.
     */
    public void load() {
        load(zoneId);
    }

    /**
     * The listener is set before the request so a failed request reports to the new listener.
     */
    public void load(LantanoAdListener listener) {
        setListener(listener);
        load(zoneId);
    }

    public void load(String zoneId , LantanoAdListener listener) {
        setListener(listener);
        load(zoneId);
    }

    /**
     * The method takes one of two paths. If the zone is the same (ignoring case) and entries are
     * already stored, each entry's type is re-requested through refreshAutoAd, but only when no
     * entry is still waiting for images. Any other zone replaces zoneId and starts a fresh
     * request, and every returned entry goes through loadImagesTask. Example: load("Z1") followed
     * later by load("z1") refreshes, while load("Z2") starts over. A second call made before the
     * first response arrives still finds adInfos null and sends another request.
     */
    public void load(String zoneId) {
        // trim() makes an id of only spaces count as empty, so it throws like null.
        if (context == null || zoneId == null || zoneId.trim().equals("")) throw new LantanoRuntimeException("zoneId can't be either null or empty");

        // If zoneId equals (ignorecase), it's the same ad
        if (this.zoneId != null && this.zoneId.equalsIgnoreCase(zoneId) && adInfos != null) {
            // While any entry still lacks both images, the repeated call is ignored so requests
            // don't pile up.
            if (!isRunning()) {
                for (AdInfo adInfo : adInfos) {
                    refreshAutoAd(adInfo.getTypeAdvert());
                }
            }
        } else {
            // Stored before the request so that, once adInfos arrives, repeating the call with the
            // same zone takes the refresh path.
            this.zoneId = zoneId;
            new LantanoAdRequestTask(context, zoneId, new AdRequestListener() {
                @Override
                public void onAdInfoLoaded(AdInfo[] adInfos) {
                    // Stored before any image is loaded; the refresh path and isRunning both read
                    // this array.
                    LantanoAd.this.adInfos = adInfos;
                    for (AdInfo adInfo : adInfos) {
                        loadImagesTask(adInfo);
                    }
                }

                @Override
                public void onAdInfoFailed() {
                    LantanoAdLog.d("Unknown error retrieving ads");
                    if (listener != null) {
                        listener.onAdReceiveFailed(zoneId);
                    }
                }
            }).execute();
        }
    }

    /**
     * With no entries stored, falls back to load(), which throws if no zone is set. Otherwise,
     * only when no images are pending, it re-requests the banner type once per manual (AUTO_OFF)
     * banner entry. Sliding banners are skipped because their own slide-out already starts a new
     * request.
     */
    public void refresh() {
        if (adInfos == null) {
            LantanoAdLog.d("There is nothing to refresh. You must call load() method first");
            load();
        } else if (!isRunning()) {
            for (AdInfo adInfo : adInfos) {
                if (adInfo.getTypeAdvert() == LantanoAdType.BANNER) {
                    if (adInfo.getAuto() == Constants.AutoStates.AUTO_OFF.ordinal()) refreshAutoAd(adInfo.getTypeAdvert());
                }
            }
        }
    }

    public void setListener(LantanoAdListener listener) {
        this.listener = listener;
    }

    /**
     * Starts every non-banner entry whatever its auto flag. Nothing happens while entries are
     * missing or images are pending, or when the activity lacks window focus; the first two cases
     * only log.
     */
    public void showInterstitial() {
        if (context == null || zoneId == null || zoneId.trim().equalsIgnoreCase("")) throw new LantanoRuntimeException("zoneId can't be either null or empty");

        if (isRunning() || adInfos == null) {
            LantanoAdLog.d("Did you call load() method? Maybe there was an error loading ads, or they are not loaded yet");
        } else {
            if (((Activity)context).hasWindowFocus()) {
                for (AdInfo adInfo : adInfos) {
                    if (adInfo.getTypeAdvert() != LantanoAdType.BANNER) launchInterstitialActivity(adInfo);
                }
            }
        }
    }

    /**
     * The auto flag picks between the sliding overlay and this view's own image; any value other
     * than AUTO_ON counts as manual.
     */
    private void showBanner(AdInfo adInfo) {
        if (adInfo.getAuto() == Constants.AutoStates.AUTO_ON.ordinal()) {
            showAnimatedBanner(adInfo);
        } else {
            showManualBanner(adInfo);
        }
    }

    /**
     * Lays out the image for the current orientation, then sends the tracking pixel and
     * onAdBannerShowed. Both are skipped when neither view became visible.
     */
    private void showManualBanner(AdInfo adInfo) {
        final byte[] imageByte = getArrayImage (adInfo);
        inflateManualBanner(adInfo , imageByte);
        // Images that can't be decoded leave both views hidden: nothing is shown or counted
        if (imageBanner.getVisibility() != View.VISIBLE && gifView.getVisibility() != View.VISIBLE) return;
        // The tracking pixel is requested once per banner actually displayed.
        new LantanoPixelTask(adInfo.getPixelUrl()).execute();
        LantanoAdLog.d("Banner has been displayed");

        // OnAdBannerShowed
        if (listener != null) {
            listener.onAdBannerShowed();
        }
    }

    /**
     * Portrait bytes for portrait orientation; landscape bytes for landscape and for any other
     * value, such as an undefined orientation.
     */
    private byte[] getArrayImage(AdInfo adInfo) {
        byte[] imageByte;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            imageByte = adInfo.getImgPortrait();
        } else imageByte = adInfo.getImgLandscape();
        return imageByte;
    }

    /**
     * Builds, attaches and slides in a new banner, then reports it. Only one sliding banner is
     * kept in layoutBannerAuto, so a previous one is detached first.
     */
    private void showAnimatedBanner(final AdInfo adInfo) {
        // 1. Create the banner layout, taking down one still on screen (e.g. another zone's)
        if (layoutBannerAuto != null) ((ViewGroup) layoutBannerAuto.getParent()).removeView(layoutBannerAuto);
        layoutBannerAuto = createAnimatedBannerLayout(adInfo);
        // An image that can't be decoded gives no layout, and nothing is shown or counted
        if (layoutBannerAuto == null) return;

        // 2. Define layout params for the banner and add to view
        FrameLayout.LayoutParams layoutBannerAutoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT , FrameLayout.LayoutParams.WRAP_CONTENT);
        // Any position other than TOP, including unknown values, docks the banner at the bottom.
        if (adInfo.getPosition() == Constants.BannerAutoPosition.TOP.ordinal()) layoutBannerAutoParams.gravity = Gravity.TOP;
        else layoutBannerAutoParams.gravity = Gravity.BOTTOM;
        // This must resolve to the same group that removeAnimatedBannerLayout later uses, or the
        // removal targets the wrong parent.
        ViewGroup rootLayout = rootLayoutForAnimatedBanner != null ? rootLayoutForAnimatedBanner : (ViewGroup)((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
        // MATCH_PARENT width lets the centred image sit in the middle of the screen width, which
        // the close button's margin also assumes.
        rootLayout.addView(layoutBannerAuto, layoutBannerAutoParams);

        // 3. Animate banner In
        animateBannerLayoutIn(adInfo);

        // Pixel tracking and log
        new LantanoPixelTask(adInfo.getPixelUrl()).execute();
        // Reached only when a layout was built and attached; the pixel request just above counts
        // this display.
        LantanoAdLog.d("Banner has been displayed");

        // OnAdBannerShowed
        if (listener != null) {
            listener.onAdBannerShowed();
        }
    }

    /**
     * Both views start GONE, so a failed decode or a zero-size image leaves nothing visible, which
     * showManualBanner then detects. Pixel size is each dimension times density plus 0.5,
     * truncated. For example, a 320x50 image at density 2.0 gives 640x100 px (320×2+0.5 = 640.5,
     * truncated to 640).
     */
    private void inflateManualBanner(final AdInfo adInfo , byte[] arrayImage) {
        gifView.setVisibility(View.GONE);
        imageBanner.setVisibility(View.GONE);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final float scale = dm.density;

        // A ".gif" anywhere in either URL, in any case, sends the bytes of both orientations
        // through GifImageView.
        if (adInfo.getImgUrlPortrait().toLowerCase().contains(".gif") || adInfo.getImgUrlLandscape().toLowerCase().contains(".gif")) {
            try {
                gifView.setBytes(arrayImage);
                final int w = gifView.getGifWidth();
                final int h = gifView.getGifHeight();
                if (w != 0 && h != 0) {
                    gifView.setVisibility(View.VISIBLE);
                    FrameLayout.LayoutParams gifViewParams = new FrameLayout.LayoutParams((int)((w * scale) + 0.5f) , (int)((h * scale) + 0.5f));
                    gifViewParams.gravity = Gravity.CENTER;
                    gifView.setLayoutParams(gifViewParams);
                    // The tag is set only for a sized image; the shared click listener reads it as
                    // the link to open.
                    gifView.setTag(adInfo.getLinkUrl());
                    gifView.startAnimation();
                }
            } catch (Exception e) {}
        } else {
            try {
                // decodeByteArray returns null for bytes it can't decode. The getWidth call then
                // throws into the empty catch, and the view stays GONE.
                Bitmap bitmap = BitmapFactory.decodeByteArray(arrayImage , 0 , arrayImage.length);
                imageBanner.setImageDrawable(new BitmapDrawable(context.getResources() , bitmap));

                final int w = bitmap.getWidth();
                final int h = bitmap.getHeight();
                if (w != 0 && h != 0) {
                    imageBanner.setVisibility(View.VISIBLE);
                    FrameLayout.LayoutParams imageBannerParams = new FrameLayout.LayoutParams((int)((w * scale) + 0.5f) , (int)((h * scale) + 0.5f));
                    imageBannerParams.gravity = Gravity.CENTER;
                    imageBanner.setLayoutParams(imageBannerParams);
                    imageBanner.setTag(adInfo.getLinkUrl());
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Slides the banner from one of its own heights beyond the edge back to rest, then schedules
     * the slide-out. Example: timeout 10 gives a post after 10×1000+500 = 10500 ms, that is 0.5 s
     * of slide plus 10 s fully shown. This post isn't kept in a field, so pause() doesn't cancel
     * it.
     */
    private void animateBannerLayoutIn(final AdInfo adInfo) {
        final int bannerPosition = adInfo.getPosition();
        TranslateAnimation translateAnimation;

        // BOTTOM starts one height below its place (1.0); every other value starts one height
        // above (-1.0).
        if (bannerPosition == Constants.BannerAutoPosition.BOTTOM.ordinal()) translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF , 0.0f , Animation.RELATIVE_TO_SELF , 0.0f , Animation.RELATIVE_TO_SELF , 1.0f , Animation.RELATIVE_TO_SELF , 0.0f);
        else translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF , 0.0f , Animation.RELATIVE_TO_SELF , 0.0f , Animation.RELATIVE_TO_SELF , -1.0f , Animation.RELATIVE_TO_SELF , 0.0f);

        translateAnimation.setDuration(DURATION_ANIMATION_IN);
        layoutBannerAuto.startAnimation(translateAnimation);

        // Animate out at the timeout's end
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                animateBannerLayoutOut(bannerPosition , adInfo , true);
            }
        }, (adInfo.getTimeout() * 1000) + DURATION_ANIMATION_IN);
    }

    /**
     * Does nothing when no banner is attached. autoRefresh is true from the timeout path and false
     * from the close button, so a banner the user closed is removed without a new request.
     */
    private void animateBannerLayoutOut(int bannerPosition , final AdInfo adInfo , final boolean autoRefresh) {
        if (layoutBannerAuto != null) {
            TranslateAnimation translateAnimation;

            // The mirror of the slide-in: moves from rest to one height below for BOTTOM, or one
            // height above otherwise.
            if (bannerPosition == Constants.BannerAutoPosition.BOTTOM.ordinal()) translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF , 0.0f , Animation.RELATIVE_TO_SELF , 0.0f , Animation.RELATIVE_TO_SELF , 0.0f , Animation.RELATIVE_TO_SELF , 1.0f);
            else translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF , 0.0f , Animation.RELATIVE_TO_SELF , 0.0f , Animation.RELATIVE_TO_SELF , 0.0f , Animation.RELATIVE_TO_SELF , -1.0f);

            translateAnimation.setDuration(DURATION_ANIMATION_OUT);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) {
                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    // Repeat only on auto refresh and while the activity still has window focus
                    removeAnimatedBannerLayout(adInfo , autoRefresh ? ((Activity) context).hasWindowFocus() : false);
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                }
            });

            layoutBannerAuto.startAnimation(translateAnimation);
        }
    }

    /**
     * Requests the whole zone again but keeps only the returned entries of typeAdvert. Each one
     * overwrites every stored slot of that type and is then loaded through refreshImagesTask. The
     * method reads adInfos, so it must already be set.
     */
    private void refreshAutoAd(final LantanoAdType typeAdvert) {
        new LantanoAdRequestTask(context, zoneId, new AdRequestListener() {
            @Override
            public void onAdInfoLoaded(AdInfo[] adInfos) {
                for (final AdInfo adInfo : adInfos) {
                    if (adInfo.getTypeAdvert() == typeAdvert) {
                        // Update the new adInfos
                        for (int i = 0; i < LantanoAd.this.adInfos.length; i++) {
                            if (LantanoAd.this.adInfos[i].getTypeAdvert() == typeAdvert) {
                                LantanoAd.this.adInfos[i] = adInfo;
                            }
                        }
                        refreshImagesTask(adInfo);
                    }
                }
            }

            @Override
            public void onAdInfoFailed() {
                LantanoAdLog.d("Unknown error retrieving ads");

                // OnAdReceiveFailed(Refresh ad)
                if (listener != null) {
                    listener.onAdReceiveFailed(zoneId);
                }
            }
        }).execute();
    }

    /**
     * Decides what a refreshed entry does after its images load. A sliding banner with a repeat is
     * scheduled, an auto interstitial with a repeat is scheduled, and a manual banner is shown at
     * once. Any other case only calls onAdsLoaded.
     */
    private void refreshImagesTask(final AdInfo adInfo) {
        new ImageLoader(new ImageLoaderListener() {
            @Override
            public void onImagesLoadCompleted(final AdInfo resultAdInfo) {
                // Execute the ad at a specific time after the timeout
                if (resultAdInfo.getTypeAdvert() == LantanoAdType.BANNER && resultAdInfo.getAuto() == Constants.AutoStates.AUTO_ON.ordinal() && resultAdInfo.getRepeatTime() != 0) {
                    // The delay is the repeat time minus the time already spent on screen. With
                    // repeat 60 and timeout 10 it is 50 s, so the banner returns about 60 s after
                    // it last slid in, plus the request and slide times. Math.abs turns repeat 5
                    // with timeout 10 into 5 s instead of a negative delay.
                    final long delayedSecs = Math.abs(resultAdInfo.getRepeatTime() - resultAdInfo.getTimeout());
                    handlerBanner = new Handler();
                    runnableBanner = new Runnable() {
                        public void run() {
                            // Without focus, or while another sliding banner is up, the show is
                            // skipped and nothing reschedules it; the cycle resumes only through
                            // load or refresh.
                            if (((Activity) context).hasWindowFocus() && layoutBannerAuto == null) {
                                showAnimatedBanner(resultAdInfo);
                            }
                        }
                    };
                    handlerBanner.postDelayed(runnableBanner, delayedSecs * 1000L);
                } else if (resultAdInfo.getTypeAdvert() != LantanoAdType.BANNER && resultAdInfo.getAuto() == Constants.AutoStates.AUTO_ON.ordinal()) {
                    if (resultAdInfo.getRepeatTime() != 0) {
                        final long delayedSec = Math.abs(resultAdInfo.getRepeatTime() - resultAdInfo.getTimeout());
                        handlerInterstitial = new Handler();
                        runnableInterstitial = new Runnable() {
                            public void run() {
                                if (((Activity) context).hasWindowFocus()) {
                                    launchInterstitialActivity(resultAdInfo);
                                }
                            }
                        };
                        handlerInterstitial.postDelayed(runnableInterstitial, delayedSec * 1000L);
                    }
                } else if (resultAdInfo.getTypeAdvert() == LantanoAdType.BANNER && resultAdInfo.getAuto() == Constants.AutoStates.AUTO_OFF.ordinal()) {
                    // Manual banners have no timer: the new image replaces the old one in this
                    // view straight away.
                    showManualBanner(resultAdInfo);
                } else {
                    // Otherwise only notify the listener
                    if (listener != null) {
                        listener.onAdsLoaded(resultAdInfo.getTypeAdvert(), resultAdInfo.getZoneId());
                    }
                }
            }

            @Override
            public void onImagesLoadFailed() {
                LantanoAdLog.d("Unknown error retrieving ads");

                // OnAdReceiveFailed
                if (listener != null) {
                    listener.onAdReceiveFailed(adInfo.getZoneId());
                }
            }
        }).execute(adInfo);
    }

    /**
     * The removal runs in a later message on the looper, after the animation callback has
     * returned. The null check makes a second removal a no-op, for example a timeout firing after
     * a close, and only the removal that actually detaches the banner can start the next request.
     */
    private void removeAnimatedBannerLayout(final AdInfo adInfo , final boolean handleRepeat) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (layoutBannerAuto != null) {
                    ViewGroup rootLayout = rootLayoutForAnimatedBanner != null ? rootLayoutForAnimatedBanner : (ViewGroup)((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
                    rootLayout.removeView(layoutBannerAuto);
                    layoutBannerAuto = null;
                    // A new request happens only on the timed path with focus still held and a
                    // repeat configured; repeat time 0 ends the cycle after one showing.
                    if (handleRepeat && adInfo.getRepeatTime() != 0) {
                        refreshAutoAd(adInfo.getTypeAdvert());
                    }
                }
            }
        });
    }

    // region Banner layout creation
    public void setRootLayoutForAnimatedBanner(View rootLayoutForAnimatedBanner) {
        // The cast throws ClassCastException when the given view isn't a ViewGroup.
        setRootLayoutForAnimatedBanner((ViewGroup) rootLayoutForAnimatedBanner);
    }

    /**
     * Applies to the next banner added and to removals; null returns to the activity's content
     * view.
     */
    public void setRootLayoutForAnimatedBanner(ViewGroup rootLayoutForAnimatedBanner) {
        this.rootLayoutForAnimatedBanner = rootLayoutForAnimatedBanner;
    }

    /**
     * Returns null only when a non-GIF bitmap fails to decode. A GIF failure still returns the
     * background layout without an image child, and showAnimatedBanner then attaches that.
     */
    private FrameLayout createAnimatedBannerLayout(final AdInfo adInfo) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final float scale = dm.density;

        FrameLayout layoutMainAuto = new FrameLayout(context);
        if (adInfo.getBannerSize() == Constants.BannerSize.B300x250.ordinal()) layoutMainAuto.setBackgroundColor(TRANSLUCENT_BACKGROUND_COLOR);
        else layoutMainAuto.setBackgroundColor(Color.TRANSPARENT);

        byte[] arrayImage = getArrayImage(adInfo);
        if (adInfo.getImgUrlPortrait().toLowerCase().contains(".gif") || adInfo.getImgUrlLandscape().toLowerCase().contains(".gif")) {
            final GifImageView gifViewAuto = new GifImageView(context);
            gifViewAuto.setBackgroundColor(Color.TRANSPARENT);
            gifViewAuto.setScaleType(ImageView.ScaleType.FIT_XY);
            gifViewAuto.setOnClickListener(imageBannerOnClickListener);

            try {
                gifViewAuto.setBytes(arrayImage);
                final int w = gifViewAuto.getGifWidth();
                final int h = gifViewAuto.getGifHeight();

                // Height 0 by default, so a zero-size image is added but takes no space and gets
                // no link tag.
                FrameLayout.LayoutParams gifViewAutoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 0);
                if (w != 0 && h != 0) {
                    gifViewAutoParams = new FrameLayout.LayoutParams((int)((w * scale) + 0.5f) , (int)((h * scale) + 0.5f));
                    gifViewAutoParams.gravity = Gravity.CENTER;
                    gifViewAuto.setTag(adInfo.getLinkUrl());
                    gifViewAuto.startAnimation();
                }
                layoutMainAuto.addView(gifViewAuto , gifViewAutoParams);
            } catch (Exception e) {}
        } else {
            final ImageView imageBannerAuto = new ImageView(context);
            imageBannerAuto.setBackgroundColor(Color.TRANSPARENT);
            imageBannerAuto.setScaleType(ImageView.ScaleType.FIT_XY);
            imageBannerAuto.setOnClickListener(imageBannerOnClickListener);

            try {
                Bitmap bitmap = BitmapFactory.decodeByteArray(arrayImage , 0 , arrayImage.length);
                final int w = bitmap.getWidth();
                final int h = bitmap.getHeight();
                imageBannerAuto.setImageDrawable(new BitmapDrawable(context.getResources() , bitmap));

                // As for GIFs, the image keeps height 0 unless the decoded bitmap has a real size.
                FrameLayout.LayoutParams imageBannerAutoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 0);
                if (w != 0 && h != 0) {
                    imageBannerAutoParams = new FrameLayout.LayoutParams((int)((w * scale) + 0.5f) , (int)((h * scale) + 0.5f));
                    imageBannerAutoParams.gravity = Gravity.CENTER;
                    imageBannerAuto.setTag(adInfo.getLinkUrl());
                }
                layoutMainAuto.addView(imageBannerAuto , imageBannerAutoParams);
            } catch (Exception e) {
                return null;
            }
        }

        // Create the close button only if it's mandatory (through the adInfo.getBannerCloseVisibility() response)
        if (adInfo.getBannerSize() == Constants.BannerSize.B300x250.ordinal() && adInfo.getBannerCloseVisibility() == 1) {
            // Close button size and margin in pixels
            final int closeButtonSize = BitmapUtils.convertDptoPx(context, 35);
            final int closeButtonMargin = BitmapUtils.convertDptoPx(context, 2);
            final ImageView imageCloseAuto = new ImageView(context);
            imageCloseAuto.setBackgroundColor(Color.TRANSPARENT);
            imageCloseAuto.setImageDrawable(Drawables.CLOSE_BUTTON.decodeImage(context));
            // Disabling clicks first stops a second tap from starting another slide-out and
            // sending onAdBannerClosed twice.
            imageCloseAuto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The user has clicked, we don't want more touches
                    imageCloseAuto.setClickable(false);

                    // autoRefresh false: after a user close, the banner is removed without a new
                    // request.
                    animateBannerLayoutOut(adInfo.getPosition() , adInfo , false);
                    LantanoAdLog.d("Banner has been closed");

                    // OnAdBannerClosed
                    if (listener != null) {
                        listener.onAdBannerClosed();
                    }
                }
            });

            FrameLayout.LayoutParams imageCloseParams = new FrameLayout.LayoutParams(closeButtonSize , closeButtonSize);
            // Position 0 puts the button at the left edge; any other value puts it at the right
            // edge of the display. Example: on a 1080 px wide screen with a 105 px button and a 6
            // px margin, the left margin is 1080-105-6 = 969.
            imageCloseParams.leftMargin = adInfo.getBannerClosePosition() == 0 ? closeButtonMargin : dm.widthPixels - closeButtonSize - closeButtonMargin;
            imageCloseParams.topMargin = closeButtonMargin;
            imageCloseParams.rightMargin = closeButtonMargin;
            imageCloseParams.bottomMargin = closeButtonMargin;
            layoutMainAuto.addView(imageCloseAuto , imageCloseParams);
        }
        return layoutMainAuto;
    }
    // endregion

    // region Init & checkers
    private void init(Context context , AttributeSet attrs) {
        this.context = context;

        // Skipped in the layout editor so previews render. Outside it, either check throws
        // LantanoRuntimeException and construction fails.
        if (!isInEditMode()) {
            checkPermissions();
            checkIsActivityDeclared();
        }

        layoutBannerAuto = null;
        // The bus keeps one listener, so the most recently constructed LantanoAd receives the
        // interstitial events.
        InterstitialEventBus.getInstance().setListener(interstitialEventBusListener);

        if (attrs != null) {
            // Blank values are ignored, leaving zoneId for load(String) or setZoneId to provide.
            String zoneIdAttribute = attrs.getAttributeValue("http://lantano.com/schema" , "zone_id");
            if (zoneIdAttribute != null && !zoneIdAttribute.trim().equalsIgnoreCase("")) this.zoneId = zoneIdAttribute;
        }

        // Builds the two manual banner views as children of this view; they stay hidden until a
        // manual banner loads.
        createLayout();
    }

    private void checkIsActivityDeclared () {
        Intent intentActionActivity = new Intent(context , LantanoAdActivity.class);
        List <ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intentActionActivity , PackageManager.MATCH_DEFAULT_ONLY);
        // Throws when no activity in the manifest resolves for LantanoAdActivity.
        if (resolveInfos.size() <= 0) {
            throw new LantanoRuntimeException("Missing LantanoAdActivity declaration in the AndroidManifest.xml file");
        }
    }

    /**
     * Checks INTERNET first, then ACCESS_NETWORK_STATE; the first one missing throws with the
     * manifest entry to add.
     */
    private void checkPermissions() {
        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            throw new LantanoRuntimeException("Missing <uses-permission android:name=\"android.permission.INTERNET\" /> entry in the AndroidManifest.xml file");
        }
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            throw new LantanoRuntimeException("Missing <uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\" /> entry in the AndroidManifest.xml file");
        }
    }

    /**
     * Both children start with height 0, so this view takes no vertical space until
     * inflateManualBanner gives them sized params.
     */
    private void createLayout() {
        // Manual (Normal) Banner
        imageBanner = new ImageView(context);
        imageBanner.setBackgroundColor(Color.TRANSPARENT);
        imageBanner.setScaleType(ImageView.ScaleType.FIT_XY);
        imageBanner.setOnClickListener(imageBannerOnClickListener);

        FrameLayout.LayoutParams imageBannerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 0);
        imageBannerParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(imageBanner , imageBannerParams);

        // The same for GifImageView
        gifView = new GifImageView(context);
        gifView.setBackgroundColor(Color.TRANSPARENT);
        gifView.setScaleType(ImageView.ScaleType.FIT_XY);
        gifView.setOnClickListener(imageBannerOnClickListener);

        FrameLayout.LayoutParams gifViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 0);
        imageBannerParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(gifView , gifViewParams);
    }

    /**
     * Only stores the id; no request is made until a load call.
     */
    public void setZoneId (String zoneId) {
        if (zoneId == null || zoneId.trim().equalsIgnoreCase("")) {
            throw new LantanoRuntimeException("zoneId can't be either null or empty");
        }
        this.zoneId = zoneId;
    }

    /**
     * Opens the banner link with ACTION_VIEW. Any failure, such as no app able to handle the URI,
     * is caught, and the tap does nothing.
     */
    private void showClick(Context context , AdInfo adInfo) {
        try {
            Intent intentActionView = new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.getLinkUrl()));
            context.startActivity(intentActionView);
        } catch (Exception e) {}
    }
    // endregion

    private void showInterstitial(AdInfo adInfo) {
        // Interstitials that aren't auto are only started by the public showInterstitial().
        if (adInfo.getAuto() == Constants.AutoStates.AUTO_ON.ordinal()) launchInterstitialActivity(adInfo);
    }

    /**
     * Handles the first load of one entry: it shows a banner or auto interstitial and then reports
     * onAdsLoaded for it. An exception while showing reports onAdReceiveFailed instead of
     * onAdsLoaded.
     */
    private void loadImagesTask(final AdInfo adInfo) {
        new ImageLoader(new ImageLoaderListener() {
            @Override
            public void onImagesLoadCompleted(AdInfo resultAdInfo) {
                try {
                    if (resultAdInfo.getTypeAdvert() == LantanoAdType.BANNER) showBanner(resultAdInfo);
                    else showInterstitial(resultAdInfo);
                    LantanoAdLog.d("Ads have been successfully loaded " + adInfo.getTypeAdvert().toString());

                    // OnAdsLoaded
                    if (listener != null) {
                        listener.onAdsLoaded(adInfo.getTypeAdvert() , adInfo.getZoneId());
                    }
                } catch (Exception e) {
                    // OnAdReceiveFailed
                    if (listener != null) {
                        listener.onAdReceiveFailed(adInfo.getZoneId());
                    }
                }
            }

            @Override
            public void onImagesLoadFailed() {
                LantanoAdLog.d("Unknown error retrieving ads");

                // OnAdReceiveFailed
                if (listener != null) {
                    listener.onAdReceiveFailed(adInfo.getZoneId());
                }
            }
        }).execute(adInfo);
    }

    /**
     * Does nothing without window focus. FLAG_ACTIVITY_NO_HISTORY keeps the ad activity out of the
     * back stack once the user leaves it.
     */
    private void launchInterstitialActivity(AdInfo adInfo) {
        if (((Activity)context).hasWindowFocus()) {
            Intent intentActionActivity = new Intent(context , LantanoAdActivity.class);
            intentActionActivity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // The ad reaches LantanoAdActivity through this cache, not through intent extras. It
            // must be set before the start.
            AdInfoCache.getInstance().setAdInfoCache(adInfo);
            context.startActivity(intentActionActivity);
        }
    }

    /**
     * Cancels only the latest scheduled repeats. A sliding banner already on screen still slides
     * out on its own timer, and if the activity lacks focus at that moment it isn't requested
     * again.
     */
    public void pause() {
        if (handlerInterstitial != null) handlerInterstitial.removeCallbacks(runnableInterstitial);
        if (handlerBanner != null) handlerBanner.removeCallbacks(runnableBanner);
    }

    /**
     * Reports fetching when any entry has both image arrays empty. It returns false when adInfos
     * is null, so isZoneLoaded() is true before any load.
     */
    public boolean isRunning() {
        if (adInfos != null) {
            for (AdInfo adInfo : adInfos) {
                if (adInfo.getImgPortrait().length == 0 && adInfo.getImgLandscape().length == 0) {
                    LantanoAdLog.d("LantanoAds is already fetching ads");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True once every entry has at least one image, and also before any load.
     */
    public boolean isZoneLoaded() { return !isRunning(); }

    public String getZoneID() {
        return zoneId;
    }
}
