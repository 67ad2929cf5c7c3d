package com.melmetro.android.game.yopuzzle;

import android.widget.BaseAdapter;

/**
 * Base state for an image search. Subclasses load a keyword, request further result pages and
 * answer per-position image queries, and one listener at a time receives their events.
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

    public abstract String getImageUrl(int pos);

    public abstract boolean requestPage(int page);

    public abstract int getResultCount();

    /**
     * Replaces any earlier listener; null clears it.
     */
    public void setListener(PuzzleListener l) {
        this.listener = l;
    }

    public abstract boolean isFinished();

    public abstract void load(String level);
}
