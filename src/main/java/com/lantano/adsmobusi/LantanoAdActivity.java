/*
 * Builds the interstitial screen in code: a black full-screen frame holding the ad view (video,
 * GIF or still image) and a close button that stays hidden for the ad's close delay in seconds.
 * When the ad's timeout is positive, the screen finishes by itself after that many seconds.
 * Creation fires the ad's tracking pixel and reports the screen as shown through
 * InterstitialEventBus; finish cancels both pending timers and reports it closed.
 */
package com.lantano.adsmobusi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

/**
 * Full screen for interstitials. The ad comes from AdInfoCache, set by LantanoAd before the start.
 */
public class LantanoAdActivity extends Activity {

    /**
     * Main-thread handler for the reveal and auto-close timers; finish clears it, so neither runs
     * once the screen is gone.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once at creation; the click handler keeps this same ad even if the cache changes
        // later.
        final AdInfo adInfo = AdInfoCache.getInstance().getAdInfoCache();

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        View adView = createAdView(adInfo);
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A failure to open the link is swallowed, so the click below is reported
                    // either way.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.getLinkUrl())));
                } catch (Exception e) {}
                InterstitialEventBus.getInstance().onAdInterstitialClicked();
            }
        });
        layout.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // Close button in the top left corner for position 0, else in the top right
        final int closeButtonSize = BitmapUtils.convertDptoPx(this, 35);
        final int closeButtonMargin = BitmapUtils.convertDptoPx(this, 2);
        final ImageView imageClose = new ImageView(this);
        imageClose.setImageDrawable(Drawables.CLOSE_BUTTON.decodeImage(this));
        // Hidden until the delayed task below reveals it, so the ad is on screen for its whole
        // close delay before it can be dismissed.
        imageClose.setVisibility(View.GONE);
        imageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        FrameLayout.LayoutParams imageCloseParams = new FrameLayout.LayoutParams(closeButtonSize, closeButtonSize,
                Gravity.TOP | (adInfo.getInterstitialClosePosition() == 0 ? Gravity.LEFT : Gravity.RIGHT));
        imageCloseParams.setMargins(closeButtonMargin, closeButtonMargin, closeButtonMargin, closeButtonMargin);
        layout.addView(imageClose, imageCloseParams);
        setContentView(layout);

        // The delay is getClose seconds, e.g. 2 gives 2000 ms; 0 shows the button on the next pass
        // of the main loop.
        handler.postDelayed(new Runnable() {
            public void run() {
                imageClose.setVisibility(View.VISIBLE);
            }
        }, adInfo.getClose() * 1000L);
        // A timeout of 0 or less keeps the screen until it is closed by hand; e.g. 15 posts finish
        // 15000 ms later.
        if (adInfo.getTimeout() > 0) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, adInfo.getTimeout() * 1000L);
        }

        // Runs on every onCreate, so a screen recreated by a configuration change sends the pixel
        // and the shown event again.
        new LantanoPixelTask(adInfo.getPixelUrl()).execute();
        InterstitialEventBus.getInstance().onAdScreenShowed();
    }

    /**
     * A non-empty video URL wins over the images; otherwise a GIF view is used when either image
     * URL contains .gif in any letter case, else a plain decoded bitmap.
     */
    private View createAdView(final AdInfo adInfo) {
        if (!adInfo.getVideoUrl().isEmpty()) {
            VideoView videoView = new VideoView(this);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // A mute value of 1 silences both channels once the player is ready; any other
                    // value leaves the volume as it is.
                    if (adInfo.getMute() == 1) mediaPlayer.setVolume(0f, 0f);
                }
            });
            videoView.setVideoURI(Uri.parse(adInfo.getVideoUrl()));
            videoView.start();
            return videoView;
        }

        // The image is chosen by the orientation at creation; anything but portrait uses the
        // landscape bytes.
        byte[] arrayImage = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? adInfo.getImgPortrait() : adInfo.getImgLandscape();
        // The test is on the URLs, not the bytes, so one .gif URL sends both orientations down the
        // GIF path.
        if (adInfo.getImgUrlPortrait().toLowerCase().contains(".gif") || adInfo.getImgUrlLandscape().toLowerCase().contains(".gif")) {
            GifImageView gifView = new GifImageView(this);
            gifView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A decode failure leaves an empty GifImageView on screen rather than closing it.
            try {
                gifView.setBytes(arrayImage);
                gifView.startAnimation();
            } catch (Exception e) {}
            return gifView;
        }
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(BitmapFactory.decodeByteArray(arrayImage, 0, arrayImage.length));
        return imageView;
    }

    @Override
    public void finish() {
        // Removing every callback first keeps the timeout from calling finish a second time after
        // a manual close, which would report the close twice.
        handler.removeCallbacksAndMessages(null);
        super.finish();
        // Reported after super.finish, so the listener hears of the close when the activity is
        // already finishing.
        InterstitialEventBus.getInstance().onAdScreenClosed();
    }
}
