/*
 * Runs the swap mode: the image is cut into tiles of uneven size that together still cover it, the
 * tiles are scattered by random pair swaps, and the player exchanges two tiles at a time to
 * restore the picture. layoutBoard does all the cutting itself without calling the parent layout,
 * sizing each tile from its left and upper neighbours. It then either restores a saved order or
 * shuffles until the board is unsolved. handleTouch keeps selectedPiece across events, so a tile
 * picked on one touch is swapped with the tile under the finger when a later touch lifts.
 * drawContent paints each tile with a light and a dark edge and outlines the current selection.
 */
package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.PuzzlePiece;

import java.util.ArrayList;
import java.util.Random;

public class ShuffleBoardView extends PuzzleView {
    private Paint outlinePaint;
    /**
     * These rectangles are reused by every draw call instead of being allocated per tile.
     */
    private Rect boundsSrc, boundsDst;

    public ShuffleBoardView(Context context, Handler handler) {
        super(context, handler);
        mode = 7;
        alternate = false;
        boundsSrc = new Rect();
        boundsDst = new Rect();
        outlinePaint = new Paint();
    }

    /**
     * Scans from the end of the list, so where tiles overlap the one with the higher index wins;
     * points on a tile's edges count as inside.
     */
    private PuzzlePiece tileAt(ArrayList<PuzzlePiece> tiles, float x, float y) {
        PuzzlePiece tile;
        for (int i = tiles.size() - 1; i >= 0; i--) {
            tile = tiles.get(i);
            if (x >= tile.x && y >= tile.y)
                if (x <= tile.x + tile.width && y <= tile.y + tile.height)
                    return tile;
        }
        return null;
    }

    @Override
    public void layoutBoard(int width, int height) {
        // Any selection is dropped because the tiles are about to be rebuilt.
        selectedPiece = null;
        board.clear();
        int imageWidth = puzzleBitmap.getWidth();
        int imageHeight = puzzleBitmap.getHeight();
        // Centres the image in the view; the division truncates, so an odd leftover pixel falls to
        // the right or bottom.
        offsetX = (width - imageWidth) / 2;
        offsetY = (height - imageHeight) / 2;
        // w and h are the regular cell size. Each tile varies by widthJitter/heightJitter, which is
        // the cell size divided by the count again. Example: 600 px wide with 3 columns gives w =
        // 200 and widthJitter = 66.
        int w = imageWidth / config.cols;
        int h = imageHeight / config.rows;
        // dx and dy live outside the loop, and each random case sets only one of them, so the
        // other keeps the value an earlier tile left.
        int dx = 0;
        int dy = 0;
        Random rand = new Random();
        Canvas canvas = new Canvas();
        Rect src = new Rect();
        Rect dst = new Rect();
        int rows = config.rows;
        int columns = config.cols;
        int widthJitter = w / columns;
        int heightJitter = h / rows;
        board.rows = rows;
        board.columns = columns;
        board.grid = new PuzzlePiece[rows][columns];
        board.pieces = new ArrayList<>();
        for (int row = 0; row < rows; row++)
            for (int column = 0; column < columns; column++) {
                PuzzlePiece tile = new PuzzlePiece(row, column);
                switch (rand.nextInt(4)) {
                    case 0:
                        dx = widthJitter;
                        break;
                    case 1:
                        dy = heightJitter;
                        break;
                    case 2:
                        dx = -widthJitter;
                        break;
                    case 3:
                        dy = -heightJitter;
                        break;
                }
                tile.gridX = w + dx;
                tile.gridY = h + dy;
                // Each tile starts where its left neighbour ends and gives back that neighbour's
                // extra width. Example with w = 200: a left tile 266 wide makes this tile 200 + dx
                // - 66, so with dx of 0 it is 134 wide and the pair spans exactly 400.
                if (column > 0) {
                    PuzzlePiece prevTile = board.grid[row][column - 1];
                    int overlap = prevTile.gridX - w;
                    tile.anchorX = prevTile.anchorX + prevTile.gridX;
                    tile.gridX -= overlap;
                }
                // The same rule runs downward: the tile starts at the bottom of the tile above and
                // subtracts that tile's extra height.
                if (row > 0) {
                    PuzzlePiece prevTile = board.grid[row - 1][column];
                    int overlap = prevTile.gridY - h;
                    tile.anchorY = prevTile.anchorY + prevTile.gridY;
                    tile.gridY -= overlap;
                    // The upper-right neighbour can reach into this row. If the tile above ends
                    // lower than that neighbour, this tile's right edge is set to the right edge
                    // of the tile above. Otherwise, if the upper-right tile still reaches below
                    // this tile's top, the right edge stops at that tile's left edge.
                    if (column < columns - 1) {
                        PuzzlePiece corner = board.grid[row - 1][column + 1];
                        if (prevTile.anchorY + prevTile.gridY > corner.anchorY + corner.gridY) {
                            tile.gridX = (int) (prevTile.anchorX + prevTile.gridX - tile.anchorX);
                        } else if (corner.anchorY + corner.gridY > tile.anchorY) {
                            tile.gridX = (int) (corner.anchorX - tile.anchorX);
                        }
                    }
                }
                // The last column and last row are stretched or trimmed to the image edge, so each
                // row ends exactly at the image width and each column at the image height.
                if (column == columns - 1)
                    tile.gridX = (int) (imageWidth - tile.anchorX);
                if (row == rows - 1)
                    tile.gridY = (int) (imageHeight - tile.anchorY);
                tile.x = tile.anchorX + offsetX;
                tile.y = tile.anchorY + offsetY;
                tile.width = tile.gridX;
                tile.height = tile.gridY;
                // Each tile gets its own bitmap, copied from the matching rectangle of the image,
                // so the tile keeps its picture wherever it is placed.
                Bitmap tileBitmap = Bitmap.createBitmap(tile.gridX, tile.gridY, Bitmap.Config.ARGB_8888);
                canvas.setBitmap(tileBitmap);
                tile.bitmap = tileBitmap;
                src.set((int) tile.anchorX, (int) tile.anchorY, (int) tile.anchorX + tile.gridX, (int) tile.anchorY + tile.gridY);
                dst.set(0, 0, tile.gridX, tile.gridY);
                canvas.drawBitmap(puzzleBitmap, src, dst, null);
                board.grid[row][column] = tile;
                board.pieces.add(tile);
            }
        // A saved order is applied once and then cleared, so the next layout shuffles afresh.
        if (config.pieces != null) {
            board.restorePieces(config.pieces, true);
            config.pieces = null;
        } else
            do {
                // Each pass makes between rows*columns and twice that minus one swaps; a 3 by 3
                // board gets 9 to 17.
                int numSwaps = rows * columns + rand.nextInt(rows * columns);
                for (int i = 0; i < numSwaps; i++) {
                    int row1 = 0;
                    int row2 = 0;
                    int column1 = 0;
                    int column2 = 0;
                    // All four indexes start at 0, so this loop runs at least once and repeats
                    // until the two cells differ.
                    while (row1 == row2 && column1 == column2) {
                        row1 = rand.nextInt(rows);
                        row2 = rand.nextInt(rows);
                        column1 = rand.nextInt(columns);
                        column2 = rand.nextInt(columns);
                    }
                    PuzzlePiece tile1 = board.grid[row1][column1];
                    PuzzlePiece tile2 = board.grid[row2][column2];
                    board.swap(tile1, tile2, true);
                }
            } while (board.isSolved());
    }

    @Override
    public void drawContent(Canvas canvas) {
        if (board.pieces != null) {
            outlinePaint.setStrokeWidth(2);
            outlinePaint.setStyle(Paint.Style.STROKE);
            // Tiles are painted from the last index to the first, so lower indexes end up on top.
            for (int i = board.pieces.size() - 1; i >= 0; i--) {
                PuzzlePiece tile = board.pieces.get(i);
                int left = (int) tile.x;
                int top = (int) tile.y;
                int right = (int) (tile.x + tile.width);
                int bottom = (int) (tile.y + tile.height);
                // The whole tile bitmap is scaled into the tile's current width and height.
                boundsSrc.set(0, 0, tile.gridX, tile.gridY);
                boundsDst.set(left, top, right, bottom);
                canvas.drawBitmap(tile.bitmap, boundsSrc, boundsDst, null);
                // A translucent white line on the left and top, and a translucent dark line one
                // pixel inside the right and bottom, give each tile a raised edge.
                outlinePaint.setColor(0x60ffffff);
                canvas.drawLine(tile.x, tile.y, tile.x, bottom, outlinePaint);
                canvas.drawLine(tile.x, tile.y, right, tile.y, outlinePaint);
                outlinePaint.setColor(0x60000000);
                canvas.drawLine(right - 1, tile.y, right - 1, bottom, outlinePaint);
                canvas.drawLine(tile.x, bottom - 1, right, bottom - 1, outlinePaint);
            }
            // The selection gets a wider translucent yellow frame, drawn after all tiles so none
            // covers it.
            if (selectedPiece != null) {
                outlinePaint.setColor(0x80FFCC00);
                outlinePaint.setStrokeWidth(5);
                canvas.drawRect(selectedPiece.x, selectedPiece.y, selectedPiece.x + selectedPiece.width, selectedPiece.y + selectedPiece.height, outlinePaint);
            }
        }
    }

    @Override
    public boolean handleTouch(int action, float x, float y) {
        if (!super.handleTouch(action, x, y)) {
            PuzzlePiece tile;
            switch (action) {
                // Touch-down selects a tile only when none is selected yet. Touching the selected
                // tile or empty space clears the selection, and touching another tile keeps the
                // earlier choice for the lift to use.
                case MotionEvent.ACTION_DOWN:
                    tile = tileAt(board.pieces, x, y);
                    if (tile == null || tile == selectedPiece)
                        selectedPiece = null;
                    else if (selectedPiece == null)
                        selectedPiece = tile;
                    break;
                // Lifting on a tile other than the selection swaps the two and counts one move.
                // Example: tap A (down selects A, up on A does nothing), then tap B (down keeps A,
                // up swaps A and B); a drag from A to B does the same in one touch.
                case MotionEvent.ACTION_UP:
                    tile = tileAt(board.pieces, x, y);
                    if (tile == null)
                        selectedPiece = null;
                    else if (tile != selectedPiece && selectedPiece != null) {
                        incrementMoves();
                        board.swap(selectedPiece, tile, true);
                        selectedPiece = null;
                        soundManager.playSwapSound();
                        if (board.isSolved())
                            finishGame();
                    }
                    break;
            }
            // Every event the parent did not consume is followed by a redraw, so selection changes
            // show at once.
            postInvalidate();
        }
        return true;
    }
}
