/*
 * Gives each install a stable random id, created once and read back from preferences afterwards.
 */
package com.melmetro.android.game.yopuzzle.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Installation {
    /**
     * A random id made on first use and kept in the SharedPreferences "installation".
     */
    public static synchronized String getInstallationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("installation", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        // synchronized keeps two first calls from storing different ids. commit writes
        // synchronously, so the id is stored before it is returned.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return id;
    }
}
