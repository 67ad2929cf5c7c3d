/*
 * Keeps licence-check bookkeeping in memory. It is loaded once at construction and written back
 * only when save is called.
 */
package com.melmetro.android.game.yopuzzle.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Time of the last successful licence check (0 = never) and the starts since then, kept in the
 * SharedPreferences "license". Setters change memory only; save() persists.
 */
public class LicenseStore {
    private final SharedPreferences prefs;
    private long lastVerified;
    private int startupCount;

    public LicenseStore(Context context) {
        prefs = context.getSharedPreferences("license", Context.MODE_PRIVATE);
        // Missing keys read as 0, so a fresh install starts as never verified, with no counted
        // starts.
        lastVerified = prefs.getLong("lastVerified", 0);
        startupCount = prefs.getInt("startupCount", 0);
    }

    public long getLastVerified() {
        return lastVerified;
    }

    public void setLastVerified(long lastVerified) {
        this.lastVerified = lastVerified;
    }

    public int getStartupCount() {
        return startupCount;
    }

    public void setStartupCount(int startupCount) {
        this.startupCount = startupCount;
    }

    public void save() {
        // Both keys go in one edit. apply writes in the background, but the fields already hold
        // the values, so the getters see them at once.
        prefs.edit().putLong("lastVerified", lastVerified).putInt("startupCount", startupCount).apply();
    }
}
