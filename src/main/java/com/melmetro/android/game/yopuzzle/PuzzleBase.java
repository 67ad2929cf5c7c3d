package com.melmetro.android.game.yopuzzle;

import android.widget.BaseAdapter;

/**
 * Base state for a puzzle model. Subclasses load a level from a string and answer per-position
 * piece queries, and one listener at a time receives its events.
 */
public abstract class PuzzleBase {
    public static interface PuzzleListener {
        public abstract void onImageFound(String imageUrl, String pageUrl, int index);

        public abstract void onProgress(int current, int all);

        public abstract void onSearchEnd(int count);
    }

    public BaseAdapter adapter = null;

    public int level = 1;

    protected int columnCount;

    protected int rowCount;

    protected int pieceCount;

    protected int moveCounter;
    protected int elapsed;

    protected PuzzleListener listener;

    public abstract void reset();

    public abstract String getPieceName(int pos);

    public abstract boolean isPieceFixed(int pos);

    public abstract int getScore();

    /**
     * Replaces any earlier listener; null clears it.
     */
    public void setListener(PuzzleListener l) {
        this.listener = l;
    }

    public abstract boolean isFinished();

    public abstract void load(String level);
}
