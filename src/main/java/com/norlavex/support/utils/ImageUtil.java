package com.norlavex.support.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

public class ImageUtil {

    /**
     * PNG bytes of the bitmap; with needRecycle the bitmap is recycled afterwards.
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        if (needRecycle) {
            bitmap.recycle();
        }
        return outputStream.toByteArray();
    }

    /**
     * A new bitmap of the drawable drawn at its intrinsic size (1x1 when it has none), which the
     * caller may recycle.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
