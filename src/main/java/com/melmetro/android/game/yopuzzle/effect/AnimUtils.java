/*
 * Small helpers for the effect classes: straight-line distance and direction between two points,
 * and a random pick of an Android interpolator so each animation eases differently.
 */
package com.melmetro.android.game.yopuzzle.effect;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import java.util.Random;

public class AnimUtils {
    /**
     * Euclidean distance rounded to the nearest whole unit; for example, (0,0) to (3,4) gives 5.
     */
    public static long distance(float startX, float startY, float endX, float endY) {
        float dx = startX - endX;
        float dy = startY - endY;
        return Math.round(Math.sqrt( dx * dx + dy * dy ));
    }
    public static Interpolator randomInterpolator() {
        Interpolator interpolator;
        // nextInt(8) yields 0 to 7, and both 6 and 7 fall to the default, so linear motion is
        // twice as likely as any other curve.
        switch (new Random().nextInt(8)) {
            case 0:
                interpolator = new AccelerateDecelerateInterpolator();
                break;
            case 1:
                interpolator = new AccelerateInterpolator();
                break;
            case 2:
                interpolator = new AnticipateOvershootInterpolator();
                break;
            case 3:
                interpolator = new BounceInterpolator();
                break;
            case 4:
                interpolator = new DecelerateInterpolator();
                break;
            case 5:
                interpolator = new OvershootInterpolator();
                break;
            default:
                interpolator = new LinearInterpolator();
        }
        return interpolator;
    }

    // Angle in degrees of the line from (x1, y1) to (x2, y2).
    public static float angle(float x1, float y1, float x2, float y2) {
        // atan2 covers -180 to 180 degrees; since screen y grows downward, (0,0) to (0,10) gives
        // 90, which points down the screen.
        double angle = Math.atan2(y2 - y1, x2 - x1);
        return (float)(angle * 180 / Math.PI);
    }
}
