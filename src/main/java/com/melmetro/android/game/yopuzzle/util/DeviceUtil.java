/*
 * Static screen metrics and a dp-to-pixel conversion shared across the app.
 */
package com.melmetro.android.game.yopuzzle.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen size and density. Filled from the system resources at class load; the Activity assigns
 * the values of its own display in onCreate.
 */
public class DeviceUtil {
    public static int screenWidth;
    public static int screenHeight;
    public static float density;

    static {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = metrics.density;
    }

    /** Converts dp to pixels, e.g. 56 dp at density 3 gives 168 px. */
    public static int dp(int dp) {
        // Rounds to the nearest pixel, so 1 dp at density 1.5 gives 2 px.
        return Math.round(dp * density);
    }

    public static boolean isLandscape() {
        // A square screen counts as portrait.
        return screenWidth > screenHeight;
    }
}
