/*
 * Runs the sliding-tile mode: one tile is hidden, and tapping a tile next to the hidden cell swaps
 * it into that cell. layoutBoard builds on the parent layout and shifts every tile by the board
 * offset. For a new game it then hides a corner tile and scrambles the board with random moves
 * toward the gap, repeating until the board is unsolved. handleTouch turns a tap on a visible tile
 * into one such move through moveTowardGap and redraws. Once the board is solved it shows the
 * hidden tile again and calls finishGame. emptyTile carries the hidden tile from layout time to
 * the end of the game.
 */
package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.PuzzlePiece;

import java.util.Random;

public class GapBoardView extends PuzzleView {
    /**
     * During layout this is set to any tile found hidden; for a new game it is then replaced by
     * the chosen corner tile.
     */
    private PuzzlePiece emptyTile = null;

    public GapBoardView(Context context, Handler handler) {
        super(context, handler);
        mode = 2;
        alternate = false;
    }

    /**
     * Each tile is drawn unscaled at its own x and y, and hidden tiles are skipped, so the gap
     * shows as blank.
     */
    private void drawTiles(Canvas canvas, Paint paint) {
        int len = board.pieces.size();
        for (int i = 0; i < len; i++) {
            PuzzlePiece tile = board.pieces.get(i);
            if (tile.visible)
                canvas.drawBitmap(tile.bitmap, tile.x, tile.y, null);
        }
    }

    @Override
    public void layoutBoard(int width, int height) {
        super.layoutBoard(width, height);
        int len = board.pieces.size();
        for (int i = 0; i < len; i++) {
            PuzzlePiece tile = board.pieces.get(i);
            // The board offset is added here, so tile positions read after this loop are screen
            // coordinates.
            tile.x += offsetX;
            tile.y += offsetY;
            if (!tile.visible)
                emptyTile = tile;
        }
        if (!restoredFromSave) {
            Random rand = new Random();
            int row, column;
            // nextInt(3) yields 0 to 2, picking the top-right, bottom-right or bottom-left corner
            // as the gap.
            int position = rand.nextInt(3);
            switch (position) {
                case 0:
                    column = board.columns - 1;
                    row = 0;
                    break;
                case 1:
                    column = board.columns - 1;
                    row = board.rows - 1;
                    break;
                case 2:
                    column = 0;
                    row = board.rows - 1;
                    break;
                default:
                    column = 0;
                    row = 0;
            }
            emptyTile = board.grid[row][column];
            emptyTile.visible = false;
            // Example: a 4 by 4 board gives 61.13 * 16 = 978.08, truncated to 978 random picks per
            // pass; a pick moves only if the chosen tile borders the gap.
            int numSwaps = (int) (61.13f * config.rows * config.cols);
            do {
                for (int i = 0; i < numSwaps; i++) {
                    PuzzlePiece tile = board.pieces.get(rand.nextInt(len));
                    if (tile != null)
                        moveTowardGap(tile, board.rows, board.columns);
                }
            } while (board.isSolved());
        }
        // Reshaping runs after the scramble, so the shapes are rendered for the final arrangement.
        if (settings.reshapePieces) {
            board.update();
            pieceFactory.renderPieces(board.pieces, config.style);
        }
        setDrawGrid(null);
    }

    @Override
    public void drawContent(Canvas canvas) {
        if (board.pieces != null)
            drawTiles(canvas, null);
    }


    /**
     * Reads the tile's originalRow and originalColumn as its cell and checks the cells above,
     * below, left and right, in that order. It swaps with the first hidden one, and with no hidden
     * neighbour it changes nothing. The bounds checks keep the grid indexes inside rowCount by
     * columnCount.
     */
    void moveTowardGap(PuzzlePiece tile, int rowCount, int columnCount) {
        int row = tile.originalRow;
        int column = tile.originalColumn;
        if (row > 0) {
            PuzzlePiece nextTile = board.grid[row - 1][column];
            if (!nextTile.visible) {
                board.swap(tile, nextTile, false);
                return;
            }
        }
        if (row < rowCount - 1) {
            PuzzlePiece nextTile = board.grid[row + 1][column];
            if (!nextTile.visible) {
                board.swap(tile, nextTile, false);
                return;
            }
        }
        if (column > 0) {
            PuzzlePiece nextTile = board.grid[row][column - 1];
            if (!nextTile.visible) {
                board.swap(tile, nextTile, false);
                return;
            }
        }
        if (column < columnCount - 1) {
            PuzzlePiece nextTile = board.grid[row][column + 1];
            if (!nextTile.visible)
                board.swap(tile, nextTile, false);
        }
    }

    @Override
    public boolean handleTouch(int action, float x, float y) {
        if (!super.handleTouch(action, x, y)) {
            switch (action) {
                case MotionEvent.ACTION_UP:
                    PuzzlePiece tile = board.pieceAt(x, y);
                    // A tap on empty space or on the gap itself is consumed without counting a
                    // move.
                    if (tile == null || !tile.visible)
                        return true;
                    incrementMoves();
                    moveTowardGap(tile, config.rows, config.cols);
                    if (settings.reshapePieces) {
                        board.update();
                        pieceFactory.renderPieces(board.pieces, config.style);
                    }
                    soundManager.playMoveSound();
                    // if the game is over, mark the
                    // empty tile as visible
                    if (board.isSolved()) {
                        if (emptyTile != null)
                            emptyTile.visible = true;
                        finishGame();
                    }
                    break;
            }
            // The redraw follows any action the parent did not consume, including down and move
            // events that change nothing here.
            postInvalidate();
        }
        return true;
    }
}
