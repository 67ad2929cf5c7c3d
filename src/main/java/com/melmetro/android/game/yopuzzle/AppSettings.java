/*
 * Process-wide settings cache. getInstance creates one instance and loads it, and callers read the
 * public fields as the in-memory copy. Every setter writes one key with apply and then reloads all
 * fields, so a field shows the new value as soon as the setter returns. Field initializers act as
 * the defaults, because load falls back to each field's current value.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept in the SharedPreferences "settings"; each field is stored under its own name.
 * Every setter persists the value and reloads the fields.
 */
public class AppSettings {
    private static AppSettings instance = null;
    private final SharedPreferences prefs;

    public String playerName = "";
    public boolean dontShowRate;
    public long launchCount;
    /**
     * Only reshapePieces is initialized true in this declaration; showPiecesTray, sortPieces and
     * pieceShadow start false.
     */
    public boolean showPiecesTray, sortPieces, pieceShadow, reshapePieces = true;
    public boolean savePictureEnabled = true, wallpaperEnabled = true;
    public boolean soundEnabled = true, musicEnabled = true;

    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
            // Loading after construction lets stored values override the initializer defaults.
            instance.load();
        }
        return instance;
    }

    public AppSettings(Context context) {
        // Uses the application context, so the long-lived singleton does not keep an Activity
        // alive.
        prefs = context.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Reads every field from the preferences; a missing key keeps the field's current value.
     */
    public void load() {
        playerName = prefs.getString("playerName", playerName);
        dontShowRate = prefs.getBoolean("dontShowRate", dontShowRate);
        launchCount = prefs.getLong("launchCount", launchCount);
        showPiecesTray = prefs.getBoolean("showPiecesTray", showPiecesTray);
        sortPieces = prefs.getBoolean("sortPieces", sortPieces);
        pieceShadow = prefs.getBoolean("pieceShadow", pieceShadow);
        reshapePieces = prefs.getBoolean("reshapePieces", reshapePieces);
        savePictureEnabled = prefs.getBoolean("savePictureEnabled", savePictureEnabled);
        wallpaperEnabled = prefs.getBoolean("wallpaperEnabled", wallpaperEnabled);
        soundEnabled = prefs.getBoolean("soundEnabled", soundEnabled);
        musicEnabled = prefs.getBoolean("musicEnabled", musicEnabled);
    }

    /**
     * Stores the player name.
     */
    public void save(String name) {
        setString("playerName", name);
    }

    public void setDontShowRate(boolean value) {
        setBoolean("dontShowRate", value);
    }

    public void setShowPiecesTray(boolean value) {
        setBoolean("showPiecesTray", value);
    }

    public void setSortPieces(boolean value) {
        setBoolean("sortPieces", value);
    }

    public void setPieceShadow(boolean value) {
        setBoolean("pieceShadow", value);
    }

    /**
     * Reads directly from the preferences; keys such as "server_url" have no field and are
     * reachable only this way.
     */
    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the load that follows already sees value.
        prefs.edit().putBoolean(key, value).apply();
        load();
    }

    public void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
        load();
    }

    public void setLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
        load();
    }

    public void setString(String key, String value) {
        prefs.edit().putString(key, value).apply();
        load();
    }
}
