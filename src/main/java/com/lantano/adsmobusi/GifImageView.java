/*
 * Decodes a GIF's bytes with ImageDecoder into a drawable and shows it, reporting its intrinsic
 * size, which stays 0 by 0 until setBytes succeeds; startAnimation does something only after
 * setBytes and only when the decoded drawable is Animatable.
 */
package com.lantano.adsmobusi;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * ImageView for GIF ads, decoded by the platform (an AnimatedImageDrawable on a device).
 */
class GifImageView extends ImageView {

    private Drawable gif;

    GifImageView(Context context) {
        super(context);
    }

    void setBytes(byte[] bytes) throws IOException {
        gif = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)));
        setImageDrawable(gif);
    }

    int getGifWidth() {
        return gif == null ? 0 : gif.getIntrinsicWidth();
    }

    int getGifHeight() {
        return gif == null ? 0 : gif.getIntrinsicHeight();
    }

    void startAnimation() {
        if (gif instanceof Animatable) {
            ((Animatable) gif).start();
        }
    }
}
