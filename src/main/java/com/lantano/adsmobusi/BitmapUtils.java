/*
 * Two Android helpers: one decodes a Base64 string into a BitmapDrawable, and one converts dp to
 * pixels.
 */
package com.lantano.adsmobusi;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;

import java.io.ByteArrayInputStream;

class BitmapUtils {

    public static BitmapDrawable decodeBase64ToBitmapDrawable(Context context, String imageString) {
        // Base64.decode throws IllegalArgumentException on malformed input.
        return new BitmapDrawable(
                context.getResources(),
                new ByteArrayInputStream(Base64.decode(imageString, Base64.DEFAULT)));
    }

    public static int convertDptoPx(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel, for example 50 dp at density 2.75 gives 137.5 +
        // 0.5, which is 138 px.
        return (int) (dp * scale + 0.5f);
    }
}
