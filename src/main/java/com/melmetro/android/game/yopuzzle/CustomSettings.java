/*
 * Plain holder of one custom game's parameters, with no checks. YoPuzzle reads gameType and
 * gameMode, and passes the whole object to PuzzleGame.init.
 */
package com.melmetro.android.game.yopuzzle;

/**
 * Game settings of a custom game: the game type and the game mode.
 */
public class CustomSettings {
    public int gameType;
    public int gameMode;
    public int rows;
    public int cols;
    public int shape;
    public int rotation;
    public int style;
    public int distortion;

    /**
     * The no-arg form leaves every value 0.
     */
    public CustomSettings() {
    }

    public CustomSettings(int gameType, int gameMode, int rows, int cols, int shape, int rotation, int style, int distortion) {
        this.gameType = gameType;
        this.gameMode = gameMode;
        this.rows = rows;
        this.cols = cols;
        this.shape = shape;
        this.rotation = rotation;
        this.style = style;
        this.distortion = distortion;
    }
}
