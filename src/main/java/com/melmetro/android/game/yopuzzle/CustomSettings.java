package com.melmetro.android.game.yopuzzle;

/**
 * Game settings of a custom game: gridSize is the game type, levelIndex the game mode.
 */
public class CustomSettings {
    public int gridSize;
    public int levelIndex;
    public int rows;
    public int cols;
    public int shape;
    public int rotation;
    public int style;
    public int distortion;

    public CustomSettings() {
    }

    public CustomSettings(int topic, int mode, int rows, int cols, int cropMethod, int cutType, int cutPath, int cutSetting) {
        this.gridSize = topic;
        this.levelIndex = mode;
        this.rows = rows;
        this.cols = cols;
        this.shape = cropMethod;
        this.rotation = cutType;
        this.style = cutPath;
        this.distortion = cutSetting;
    }
}
