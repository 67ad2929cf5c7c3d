/*
 * Plain request passed as msg.obj; YoPuzzle.startGame reads every field to build a PuzzleGame.
 */
package com.melmetro.android.game.yopuzzle;

/**
 * A game request sent to the Activity. mode: 0 album, 1 challenge a master, 2 drift bottle;
 * index: the 1-based start level, 0 for level 1.
 */
public class GameState {
    public AlbumInfo album;
    public CustomSettings customSettings;
    public int mode;
    public int index;
}
