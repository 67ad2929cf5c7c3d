package com.melmetro.android.game.yopuzzle.effect;

import android.graphics.Rect;

import com.melmetro.android.game.yopuzzle.PuzzlePiece;

import java.util.ArrayList;
import java.util.Random;

/**
 * Works out target positions for tiles and passes each tile with its target to a Placer callback.
 */
class TileArranger {
    interface Placer {
        void place(PuzzlePiece t, int x, int y);
    }

    // Hands every tile to the placer together with its current position.
    static void forEachTile(ArrayList<PuzzlePiece> tiles, int cols, int rows, Rect bounds, Placer placer) {
        // cols, rows and bounds are not used here. Positions are cut to int, and a null placer
        // makes the loop do nothing.
        int index = 0;
        int count = tiles.size();
        while (index < count) {
            PuzzlePiece t = tiles.get(index);
            if ( placer != null ) {
                placer.place(t, (int) t.x, (int) t.y);
            }
            index++;
        }
    }

    /**
     * Returns a permutation of 0..count-1 built from count random pair swaps. a and b may match,
     * so some passes change nothing, and count 0 gives an empty array.
     */
    private static int[] shuffledIndices(int count) {
        Random r = new Random();
        int index = 0;
        int[] ret = new int[count];
        while (index < count) {
            ret[index] = index;
            index++;
        }
        index = 0;
        while (index < count) {
            int a = r.nextInt(count);
            int b = r.nextInt(count);
            int temp = ret[a];
            ret[a] = ret[b];
            ret[b] = temp;
            index++;
        }
        return ret;
    }

    // Lays the visible, loose tiles out in grid cells in random order.
    static void arrangeGrid(ArrayList<PuzzlePiece> tiles, int cols, int rows, Rect bounds, Placer placer) {
        int i = 0;
        int count = tiles.size();
        int curCol = 0;
        int curRow = 0;
        // Integer division: cols or rows of 0 throws ArithmeticException. A width of 300 with 4
        // columns gives cells 75 wide, and any remainder is left unused.
        int cellWidth = bounds.width() / cols;
        int cellHeight = bounds.height() / rows;
        int lastCol = cols - 1;
        int[] shuffledIndices = shuffledIndices(count);
        while (i < count) {
            int idx = shuffledIndices[i];
            int x = (curCol * cellWidth) + bounds.left;
            int y = (curRow * cellHeight) + bounds.top;
            PuzzlePiece t = tiles.get(idx);
            // Tiles that are skipped do not use up a cell, so the placed tiles fill cells row by
            // row with no gaps. curRow is never capped, so tiles beyond cols × rows go below
            // bounds.
            if (t.pieceIndex == 0 && t.visible) {
                if ( placer != null ) {
                    placer.place(t, x, y);
                }
                curCol++;
                if (curCol > lastCol) {
                    curCol = 0;
                    curRow++;
                }
            }
            i++;
        }
    }
}
