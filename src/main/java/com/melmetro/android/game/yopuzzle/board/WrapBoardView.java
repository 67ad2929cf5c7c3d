/*
 * Runs the wrap mode: the player drags a whole row or column, and tiles pushed off one edge come
 * back in at the other. Each tile keeps anchorX and anchorY as its cell's screen position, and
 * gridX and gridY as its current row and column. swapTiles is the only code here that rearranges
 * board.grid, and it keeps those fields in step. During a drag, handleTouch moves the line with
 * the finger and commits a one-step slide whenever a tile leaves the board; on lift, pushTiles
 * either slides once more or snaps the line back. drawWrapped splits a tile that crosses an edge,
 * so its overflow shows on the far side.
 */
package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.PuzzlePiece;

import java.util.Random;

public class WrapBoardView extends PuzzleView {
    private Paint outlinePaint;
    private Rect clipRect;
    private RectF destRect;
    /**
     * The latest touch position, kept so the lift can measure how far the finger went.
     */
    private float lastX, lastY;
    /**
     * The reference point for the drag offset. It is reset to the current touch each time the line
     * wraps one step, so later offsets are measured from the new anchors.
     */
    private float downX, downY;
    /**
     * True from touch-down until lift; a lift without a matching down is ignored.
     */
    private boolean dragging;
    /**
     * DIR_RIGHT and DIR_DOWN are chosen when the finger moves toward smaller x or y. slideLine
     * with either of them shifts the line toward index 0, and the first tile wraps to the end.
     */
    private final int DIR_NONE = 0,
            DIR_DOWN = 1,
            DIR_UP = 2,
            DIR_RIGHT = 3,
            DIR_LEFT = 4;
    /**
     * Stays DIR_NONE until a drag passes 10 px; after that its axis is locked for the rest of the
     * touch.
     */
    private int direction = DIR_NONE;
    /**
     * Set when a line turns; a touch that turns none counts no move.
     */
    private boolean lineSlid;
    private int imageWidth;
    private int imageHeight;
    /**
     * The right and bottom screen edges of the image, set in layoutBoard and used as wrap limits.
     */
    private int boundRight;
    private int boundBottom;

    public WrapBoardView(Context context, Handler handler) {
        super(context, handler);
        mode = 8;
        alternate = false;
        clipRect = new Rect();
        destRect = new RectF();
        outlinePaint = new Paint();
    }

    /**
     * Called with the touch-down point first. Movement under 10 px on both axes gives DIR_NONE;
     * otherwise the larger movement picks the axis. A finger left of or above the down point gives
     * DIR_RIGHT or DIR_DOWN. Example: down at (100, 100) and now at (60, 110) gives dx 40 and dy
     * 10, so DIR_RIGHT.
     */
    private int directionOf(float x, float y, float x2, float y2) {
        float dx = Math.abs(x - x2);
        float dy = Math.abs(y - y2);
        if (dx < 10 && dy < 10)
            return DIR_NONE;
        if (dx > dy)
            return (x > x2) ? DIR_RIGHT : DIR_LEFT;
        else
            return (y > y2) ? DIR_DOWN : DIR_UP;
    }

    /**
     * distX and distY are the absolute drag distances since touch-down. The line slides one step
     * only when the drag reached half a tile, using integer halving (an 81 px tile needs 40 px).
     * Either way every tile in the line then snaps to its anchor, which slideLine has already
     * moved to the new cell.
     */
    private void pushTiles(float distX, float distY, PuzzlePiece[][] tiles, int row, int column, int direction, int rowCount, int columnCount) {
        if (direction == DIR_DOWN || direction == DIR_UP) {
            if (distY >= tiles[0][column].height / 2)
                slideLine(row, column, direction, rowCount, columnCount);
            for (int i = 0; i < rowCount; i++) {
                PuzzlePiece tile = tiles[i][column];
                tile.y = tile.anchorY;
            }
        } else if (direction == DIR_RIGHT || direction == DIR_LEFT) {
            if (distX >= tiles[row][0].width / 2)
                slideLine(row, column, direction, rowCount, columnCount);
            for (int i = 0; i < columnCount; i++) {
                PuzzlePiece tile = tiles[row][i];
                tile.x = tile.anchorX;
            }
        }
    }

    // a tile crossing the board edge is drawn in two parts, the overflow wrapping to the opposite side
    private void drawWrapped(Canvas canvas, Paint paint) {
        int len = board.pieces.size();
        for (int i = 0; i < len; i++) {
            PuzzlePiece tile = board.pieces.get(i);
            // The four cases are checked in order and only one applies to a tile, so a tile is
            // split only along the first edge it is found to overflow.
            if (tile.x < offsetX) {
                // Example: a 100 px tile at offsetX - 30 draws its right 70 px against the left
                // edge and its left 30 px ending at boundRight.
                int overflow = Math.round(offsetX - tile.x);
                int drawnWidth = tile.width - overflow;
                clipRect.left = overflow;
                clipRect.top = 0;
                clipRect.right = tile.width;
                clipRect.bottom = tile.height;
                destRect.left = offsetX;
                destRect.top = tile.y;
                destRect.right = offsetX + drawnWidth;
                destRect.bottom = tile.y + tile.height;
                canvas.drawBitmap(tile.bitmap, clipRect, destRect, null);
                clipRect.left = 0;
                clipRect.top = 0;
                clipRect.right = overflow;
                clipRect.bottom = tile.height;
                destRect.left = boundRight - overflow;
                destRect.top = tile.y;
                destRect.right = boundRight;
                destRect.bottom = tile.y + tile.height;
                canvas.drawBitmap(tile.bitmap, clipRect, destRect, null);
            } else if (tile.x + tile.width > boundRight) {
                float overflow = (tile.x + tile.width) - boundRight;
                float drawnWidth = tile.width - overflow;
                clipRect.left = 0;
                clipRect.top = 0;
                clipRect.right = (int) drawnWidth;
                clipRect.bottom = tile.height;
                destRect.left = tile.x;
                destRect.top = tile.y;
                destRect.right = tile.x + drawnWidth;
                destRect.bottom = tile.y + tile.height;
                canvas.drawBitmap(tile.bitmap, clipRect, destRect, null);
                clipRect.left = (int) drawnWidth;
                clipRect.top = 0;
                clipRect.right = tile.width;
                clipRect.bottom = tile.height;
                destRect.left = offsetX;
                destRect.top = tile.y;
                destRect.right = offsetX + overflow;
                destRect.bottom = tile.y + tile.height;
                canvas.drawBitmap(tile.bitmap, clipRect, destRect, null);
            } else if (tile.y < offsetY) {
                int overflow = Math.round(offsetY - tile.y);
                int drawnHeight = tile.height - overflow;
                clipRect.left = 0;
                clipRect.top = overflow;
                clipRect.right = tile.width;
                clipRect.bottom = tile.height;
                destRect.left = tile.x;
                destRect.top = offsetY;
                destRect.right = tile.x + tile.width;
                destRect.bottom = offsetY + drawnHeight;
                canvas.drawBitmap(tile.bitmap, clipRect, destRect, null);
                clipRect.left = 0;
                clipRect.top = 0;
                clipRect.right = tile.width;
                clipRect.bottom = overflow;
                destRect.left = tile.x;
                destRect.top = boundBottom - overflow;
                destRect.right = tile.x + tile.width;
                destRect.bottom = boundBottom;
                canvas.drawBitmap(tile.bitmap, clipRect, destRect, null);
            } else if (tile.y + tile.height > boundBottom) {
                float overflow = (tile.y + tile.height) - boundBottom;
                float drawnHeight = tile.height - overflow;
                clipRect.left = 0;
                clipRect.top = 0;
                clipRect.right = tile.width;
                clipRect.bottom = (int) drawnHeight;
                destRect.left = tile.x;
                destRect.top = tile.y;
                destRect.right = tile.x + tile.width;
                destRect.bottom = tile.y + drawnHeight;
                canvas.drawBitmap(tile.bitmap, clipRect, destRect, null);
                clipRect.left = 0;
                clipRect.top = (int) drawnHeight;
                clipRect.right = tile.width;
                clipRect.bottom = tile.height;
                destRect.left = tile.x;
                destRect.top = offsetY;
                destRect.right = tile.x + tile.width;
                destRect.bottom = offsetY + overflow;
                canvas.drawBitmap(tile.bitmap, clipRect, destRect, null);
            } else
                canvas.drawBitmap(tile.bitmap, tile.x, tile.y, null);
        }
    }

    /**
     * Searches from the last piece down, so the higher index wins on overlap. The strict
     * comparisons mean a point exactly on a tile edge hits no tile.
     */
    public PuzzlePiece tileAt(float x, float y) {
        PuzzlePiece tile;
        int len = board.pieces.size();
        for (int i = len - 1; i >= 0; i--) {
            tile = board.pieces.get(i);
            if (tile != null)
                if (x > tile.x && y > tile.y && x < tile.x + tile.width && y < tile.y + tile.height)
                    return tile;
        }
        return null;
    }

    @Override
    public void layoutBoard(int width, int height) {
        // Tiles are offset before their anchors are copied, because swapTiles in the shuffle below
        // moves tiles to each other's anchors and so needs screen positions.
        super.layoutBoard(width, height);
        setDrawGrid(null);
        selectedPiece = null;
        dragging = false;
        direction = DIR_NONE;
        // move the tiles from (0, 0) to their starting location
        for (int i = 0; i < board.rows; i++)
            for (int j = 0; j < board.columns; j++) {
                PuzzlePiece tile = board.grid[i][j];
                tile.x += offsetX;
                tile.y += offsetY;
                tile.anchorX = tile.x;
                tile.anchorY = tile.y;
                // gridX holds the row and gridY the column, matching how swapTiles and handleTouch
                // read them.
                tile.gridX = i;
                tile.gridY = j;
            }
        imageWidth = puzzleBitmap.getWidth();
        imageHeight = puzzleBitmap.getHeight();
        boundRight = offsetX + imageWidth;
        boundBottom = offsetY + imageHeight;
        if (!restoredFromSave) {
            Random rand = new Random();
            do {
                // Each pass makes rows*cols random one-step slides, and nextInt(3) + 1 gives
                // DIR_DOWN, DIR_UP or DIR_RIGHT. Example: a 4 by 4 board gets 16 slides per pass,
                // and the pass repeats while the result is solved.
                for (int i = config.rows * config.cols; i > 0; i--) {
                    int row = rand.nextInt(config.rows);
                    int column = rand.nextInt(config.cols);
                    int slideDirection = rand.nextInt(3) + 1;
                    slideLine(row, column, slideDirection, config.rows, config.cols);
                }
            } while (isSolved(board.grid));
        }
        // Reshaping runs after the shuffle, on the final arrangement.
        if (settings.reshapePieces) {
            board.update();
            pieceFactory.renderPieces(board.pieces, config.style);
        }
    }

    /**
     * Each tile takes the other's old anchor as both its position and its new anchor, so any drag
     * offset on either tile is dropped. Both x and y values are read from the old anchors before
     * any anchor is rewritten; the reverse order would put both tiles in the same spot. Setting
     * lineSlid here marks every slide, including those from the layout shuffle, which is why
     * touch-down clears it.
     */
    void swapTiles(int row1, int col1, int row2, int col2) {
        PuzzlePiece tile1 = board.grid[row1][col1];
        PuzzlePiece tile2 = board.grid[row2][col2];
        tile1.x = tile2.anchorX;
        tile1.y = tile2.anchorY;
        tile2.x = tile1.anchorX;
        tile2.y = tile1.anchorY;
        tile1.anchorX = tile1.x;
        tile1.anchorY = tile1.y;
        tile2.anchorX = tile2.x;
        tile2.anchorY = tile2.y;
        lineSlid = true;
        tile1.gridX = row2;
        tile1.gridY = col2;
        tile2.gridX = row1;
        tile2.gridY = col1;
        board.grid[row1][col1] = tile2;
        board.grid[row2][col2] = tile1;
    }

    /**
     * Rotates one line by a chain of neighbour swaps, which carries one tile from end to end.
     * Example for a row [A, B, C]: DIR_RIGHT swaps columns 0-1 then 1-2, giving [B, C, A];
     * DIR_LEFT swaps 2-1 then 1-0, giving [C, A, B]. The vertical directions do the same on the
     * column, and DIR_NONE changes nothing.
     */
    void slideLine(int row, int column, int direction, int rowCount, int columnCount) {
        switch (direction) {
            case DIR_RIGHT:
                for (int n = 0; n < columnCount - 1; n++) {
                    swapTiles(row, n, row, n + 1);
                }
                break;
            case DIR_LEFT:
                for (int n = columnCount - 1; n > 0; n--) {
                    swapTiles(row, n, row, n - 1);
                }
                break;
            case DIR_DOWN:
                for (int m = 0; m < rowCount - 1; m++) {
                    swapTiles(m, column, m + 1, column);
                }
                break;
            case DIR_UP:
                for (int m = rowCount - 1; m > 0; m--) {
                    swapTiles(m, column, m - 1, column);
                }
                break;
        }
    }

    @Override
    public void drawContent(Canvas canvas) {
        if (board.pieces != null) {
            drawWrapped(canvas, null);
            if (selectedPiece != null) {
                outlinePaint.setStrokeWidth(5);
                outlinePaint.setStyle(Paint.Style.STROKE);
                // While a line is being dragged, its whole strip is framed in translucent white
                // across the board's height or width.
                if (direction == DIR_DOWN || direction == DIR_UP) {
                    outlinePaint.setColor(0xc0ffffff);
                    canvas.drawRect(selectedPiece.x, offsetY, selectedPiece.x + selectedPiece.width, boundBottom, outlinePaint);
                } else if (direction == DIR_RIGHT || direction == DIR_LEFT) {
                    outlinePaint.setColor(0xc0ffffff);
                    canvas.drawRect(offsetX, selectedPiece.y, boundRight, selectedPiece.y + selectedPiece.height, outlinePaint);
                }
                // The touched tile gets a translucent orange-yellow frame drawn on top.
                outlinePaint.setColor(0xc0ffcc00);
                canvas.drawRect(selectedPiece.x, selectedPiece.y, selectedPiece.x + selectedPiece.width, selectedPiece.y + selectedPiece.height, outlinePaint);
            }
        }
    }

    @Override
    public boolean handleTouch(int action, float x, float y) {
        if (!super.handleTouch(action, x, y)) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch clears lineSlid, which the layout shuffle and earlier drags
                    // leave set, and starts with no direction. The selected tile may be null if
                    // the touch misses every tile.
                    dragging = true;
                    lineSlid = false;
                    direction = DIR_NONE;
                    downX = x;
                    downY = y;
                    lastX = x;
                    lastY = y;
                    selectedPiece = tileAt(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    PuzzlePiece selected = selectedPiece;
                    // The selection is cleared before the checks so it is gone even on the early
                    // returns below, which also skip the redraw at the end.
                    selectedPiece = null;
                    if (!dragging)
                        return true;
                    dragging = false;
                    if (selected == null)
                        return true;
                    // x and y are reused as the distance from the latest reference point. After a
                    // mid-drag wrap, that is only the leftover drag beyond the last step.
                    x = Math.abs(downX - lastX);
                    y = Math.abs(downY - lastY);
                    pushTiles(x, y, board.grid, selected.gridX, selected.gridY, direction, config.rows, config.cols);
                    if (settings.reshapePieces) {
                        board.update();
                        pieceFactory.renderPieces(board.pieces, config.style);
                    }
                    // A move counts only if some line actually turned during this touch, either
                    // mid-drag or in pushTiles.
                    if (lineSlid) {
                        incrementMoves();
                        soundManager.playMoveSound();
                    }
                    if (isSolved(board.grid))
                        finishGame();
                    break;
                case MotionEvent.ACTION_MOVE:
                    lastX = x;
                    lastY = y;
                    // The axis is decided once per touch, and below the 10 px threshold nothing
                    // moves.
                    if (direction == DIR_NONE)
                        direction = directionOf(downX, downY, x, y);
                    if (selectedPiece != null) {
                        if (direction == DIR_DOWN || direction == DIR_UP) {
                            // Within the locked axis the sign is checked again on each event, so
                            // the finger can reverse along the line.
                            if (downY > lastY)
                                direction = DIR_DOWN;
                            else if (downY < lastY)
                                direction = DIR_UP;
                            for (int i = 0; i < config.rows; i++) {
                                PuzzlePiece tile = board.grid[i][selectedPiece.gridY];
                                // Each tile in the column is offset from its anchor by the drag
                                // distance. A tile that leaves the board fully above or fully
                                // below triggers a one-step slide, and the reference point is
                                // reset, so the finger keeps pulling the line from its new cells.
                                tile.y = (tile.anchorY - downY) + lastY;
                                if (tile.y < offsetY - tile.height) {
                                    slideLine(selectedPiece.gridX, selectedPiece.gridY, DIR_DOWN, config.rows, config.cols);
                                    downX = x;
                                    downY = y;
                                } else if (tile.y > boundBottom) {
                                    slideLine(selectedPiece.gridX, selectedPiece.gridY, DIR_UP, config.rows, config.cols);
                                    downX = x;
                                    downY = y;
                                }
                            }
                        } else if (direction == DIR_RIGHT || direction == DIR_LEFT) {
                            if (downX > lastX)
                                direction = DIR_RIGHT;
                            else if (downX < lastX)
                                direction = DIR_LEFT;
                            // The same applies to a row: a tile fully left of the board turns the
                            // row with DIR_RIGHT, and one fully right of it turns the row with
                            // DIR_LEFT.
                            for (int j = 0; j < config.cols; j++) {
                                PuzzlePiece tile = board.grid[selectedPiece.gridX][j];
                                tile.x = (tile.anchorX - downX) + lastX;
                                if (tile.x < offsetX - tile.width) {
                                    slideLine(selectedPiece.gridX, selectedPiece.gridY, DIR_RIGHT, config.rows, config.cols);
                                    downX = x;
                                    downY = y;
                                } else if (tile.x > boundRight) {
                                    slideLine(selectedPiece.gridX, selectedPiece.gridY, DIR_LEFT, config.rows, config.cols);
                                    downX = x;
                                    downY = y;
                                }
                            }
                        }
                    }
                    break;
            }
            postInvalidate();
        }
        return true;
    }

    /**
     * Compares each tile's home row and column with the cell it occupies, and any mismatch means
     * unsolved. The size comes from config, so the grid passed in must be at least that large.
     */
    public boolean isSolved(PuzzlePiece[][] tiles) {
        for (int i = 0; i < config.rows; i++)
            for (int j = 0; j < config.cols; j++) {
                PuzzlePiece tile = tiles[i][j];
                if (tile.row != i || tile.column != j)
                    return false;
            }
        return true;
    }
}
