/*
 * Decodes image files and resources into bitmaps. The scaled path works in two passes. It first
 * reads only the bounds, picks a power-of-2 sample size from them and decodes at that size. It
 * then scales the result down to an exact fit.
 */
package com.melmetro.android.game.yopuzzle.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapHelper {
    /**
     * The largest power of 2 that keeps the decoded size at or above reqWidth x reqHeight.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        // Example: a 4000x3000 image asked for at 1000x750 passes at 2 (2000x1500) and at 4
        // (1000x750), but not at 8, so 4 is returned.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    public static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options options) {
        return BitmapFactory.decodeResource(res, id, options);
    }

    /**
     * Decodes the file scaled to fit maxWidth x maxHeight, keeping its aspect ratio; filter smooths
     * the scaling. Null when the file cannot be decoded.
     */
    public static Bitmap decodeScaledFile(String path, boolean filter, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The bounds pass decodes no pixels. A non-positive size means the file could not be read
        // as an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeFile(path, options);
        if (bm == null) return null;
        float scale = Math.min((float) maxWidth / bm.getWidth(), (float) maxHeight / bm.getHeight());
        if (scale >= 1) return bm;
        // Example: 4000x3000 into 1000x1000 samples at 2 to about 2000x1500. The scale is then
        // min(0.5, 0.67) = 0.5, giving 1000x750. Math.max keeps a very thin side from rounding to
        // 0.
        Bitmap scaled = Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bm.getWidth() * scale)),
                Math.max(1, Math.round(bm.getHeight() * scale)), filter);
        // createScaledBitmap can return its input unchanged, and that bitmap must not be recycled
        // because it is the result.
        if (scaled != bm) bm.recycle();
        return scaled;
    }
}
