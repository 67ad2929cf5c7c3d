/*
 * Wraps the platform Base64 encoder in one static helper that always emits a single unbroken line.
 */
package com.melmetro.android.game.yopuzzle.util;

import android.util.Base64;

public class Base64Encoder {
    /**
     * Base64 of data without line breaks, fit for a data: URL.
     */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
