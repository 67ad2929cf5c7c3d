/*
 * Moves puzzle pieces along straight lines to target positions over about a second, using one
 * randomly chosen easing curve for the whole batch. Each public starter clears the old moves,
 * builds one Move per piece through TileArranger and then calls reset. update advances every move
 * by a shared elapsed time and returns 0 once all have finished. gatherTo slides loose visible
 * pieces into a shuffled grid inside bounds; flyInAll brings every piece in from outside the edges
 * to where it already was; flyInVisible brings loose visible pieces from outside into that grid.
 */
package com.melmetro.android.game.yopuzzle.effect;

import android.graphics.Rect;
import android.view.animation.Interpolator;

import com.melmetro.android.game.yopuzzle.PuzzlePiece;

import java.util.ArrayList;
import java.util.Random;

public class TileMover {
    private Random random;
    private ArrayList<Move> moves;
    private long elapsed;
    /**
     * Count of moves still active; update and isFinished both rely on it.
     */
    private int remaining;
    private Interpolator interpolator;

    public TileMover() {
        this.random = new Random();
        this.moves = new ArrayList();
    }

    private void addMove(PuzzlePiece tile, float srcX, float srcY, float destX, float destY) {
        Move m = new Move();
        this.moves.add(m);
        // Distance is rounded to whole units and the direction is kept in radians; the piece snaps
        // exactly to its end point once the move expires.
        m.distance = AnimUtils.distance(srcX, srcY, destX, destY);
        m.angle = (float)Math.toRadians(AnimUtils.angle(srcX, srcY, destX, destY));
        m.active = true;
        m.tile = tile;
        // Durations run from 1000 to 1475 ms, so pieces land at slightly different times.
        m.duration = 1000 + this.random.nextInt(20) * 25;
        m.startX = srcX;
        m.startY = srcY;
        m.endX = destX;
        m.endY = destY;
    }

    /**
     * Must run after the moves are built, since remaining is taken from their count.
     */
    private void reset() {
        this.elapsed = 0L;
        this.interpolator = AnimUtils.randomInterpolator();
        this.remaining = this.moves.size();
    }

    public int update(long timeDelta) {
        if (this.remaining < 1) {
            return 0;
        } else {
            this.elapsed += timeDelta;

            for (Move m : this.moves) {
                if (m.active) {
                    PuzzlePiece t = m.tile;
                    // Example: a 200 px move lasting 1000 ms sits 50 px along its direction at 250
                    // ms with a linear curve. Positions are truncated to whole pixels until the
                    // final snap.
                    float timeFraction = (float)this.elapsed / (float)m.duration;
                    float offset = m.distance * this.interpolator.getInterpolation(timeFraction);
                    t.x = m.startX + (int)(offset * Math.cos(m.angle));
                    t.y = m.startY + (int)(offset * Math.sin(m.angle));
                    if (timeFraction > 1.0F) {
                        t.x = m.endX;
                        t.y = m.endY;
                        m.active = false;
                        --this.remaining;
                    }

                    // Grouped pieces get their bounds refreshed after every position change.
                    if (t.hasChildren()) {
                        t.updateBounds(false);
                    }
                }
            }
            return 1;
        }
    }

    public void gatherTo(final ArrayList<PuzzlePiece> tiles, int cols, int rows, Rect bounds) {
        this.moves.clear();
        TileArranger.arrangeGrid(tiles, cols, rows, bounds, new TileArranger.Placer() {
            @Override
            public void place(PuzzlePiece t, int x, int y) {
                // Each move starts at the piece's current position and ends at its shuffled grid
                // cell.
                TileMover.this.addMove(t, t.x, t.y, x, y);
            }
        });
        this.reset();
    }

    public boolean isFinished() {
        return this.remaining < 1;
    }

    public void flyInAll(final ArrayList<PuzzlePiece> tiles, int cols, int rows, Rect bounds) {
        this.moves.clear();
        final int width = bounds.width();
        final int height = bounds.height();
        TileArranger.forEachTile(tiles, cols, rows, bounds, new TileArranger.Placer() {
            @Override
            public void place(PuzzlePiece t, int x, int y) {
                // Start from a random point just outside one of the edges.
                float srcX = TileMover.this.random.nextBoolean() ? -t.groupWidth : width;
                float srcY = TileMover.this.random.nextInt(height);
                if (TileMover.this.random.nextBoolean()) {
                    srcX = TileMover.this.random.nextInt(width);
                    srcY = TileMover.this.random.nextBoolean() ? -t.groupHeight : height;
                }

                // The piece jumps to its start point at once so it does not show at its target
                // before the first update. Using the negative group size places it fully past the
                // left or top edge.
                TileMover.this.addMove(t, srcX, srcY, x, y);
                t.x = srcX;
                t.y = srcY;
            }
        });
        this.reset();
    }

    public void flyInVisible(final ArrayList<PuzzlePiece> tiles, int cols, int rows, Rect bounds) {
        this.moves.clear();
        final int width = bounds.width();
        final int height = bounds.height();
        TileArranger.arrangeGrid(tiles, cols, rows, bounds, new TileArranger.Placer() {
            @Override
            public void place(PuzzlePiece t, int x, int y) {
                // Uses the same edge-entry start points as flyInAll, but targets come from
                // arrangeGrid, so only loose visible pieces move, and they land in shuffled cells.
                float srcX = TileMover.this.random.nextBoolean() ? -t.groupWidth : width;
                float srcY = TileMover.this.random.nextInt(height);
                if (TileMover.this.random.nextBoolean()) {
                    srcX = TileMover.this.random.nextInt(width);
                    srcY = TileMover.this.random.nextBoolean() ? -t.groupHeight : height;
                }

                TileMover.this.addMove(t, srcX, srcY, x, y);
                t.x = srcX;
                t.y = srcY;
            }
        });
        this.reset();
    }

    private final class Move {
        public long distance;
        public float angle;
        boolean active;
        PuzzlePiece tile;
        float startX;
        float startY;
        float endX;
        float endY;
        int duration;

        private Move() {
            this.active = false;
        }
    }
}
