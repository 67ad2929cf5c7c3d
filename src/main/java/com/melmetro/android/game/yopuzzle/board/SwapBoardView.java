/*
 * Runs a grid puzzle in which the picture is solved by swapping pieces with their direct
 * neighbours. layoutBoard shifts every piece by the view offset and, for a new game, scrambles the
 * board with random cell swaps. handleTouch selects a piece on press and swaps it on release over
 * a neighbour. drawContent paints the tiles, a cross-shaped outline around the selection and an
 * optional overlay; selectedPiece is the only state kept between touches.
 */
package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.PuzzlePiece;

import java.util.Random;

public class SwapBoardView extends PuzzleView {
    /**
     * Shared by drawHighlight, which sets its style and colours on each call, and by drawOverlay.
     */
    private Paint outlinePaint;

    public SwapBoardView(Context context, Handler handler) {
        super(context, handler);
        this.mode = 4;
        this.alternate = false;
        this.outlinePaint = new Paint();
    }

    private void drawTiles(Canvas cvs, Paint p) {
        int i = 0;
        for(int c = this.board.pieces.size(); i < c; ++i) {
            PuzzlePiece t = this.board.pieces.get(i);
            cvs.drawBitmap(t.bitmap, t.x, t.y, null);
        }
    }

    // Outlines the neighbours the selected piece may swap with, then the piece itself.
    private void drawHighlight(PuzzlePiece t, Canvas cvs, Paint p) {
        this.outlinePaint.setStyle(Paint.Style.STROKE);
        this.outlinePaint.setStrokeWidth(5.0F);
        this.outlinePaint.setColor(-1056964609);
        // Starts from the piece's own cell (gridX by gridY), then widens the horizontal band one
        // cell left and right and the vertical band one cell up and down, except at board edges.
        // For example, a piece in column 0 gets no band to its left.
        float x1 = t.x;
        float y1 = t.y;
        float x2 = t.x + t.gridX;
        float y2 = t.y + t.gridY;
        if (t.originalColumn > 0) {
            x1 = t.x - t.gridX;
        }

        if (t.originalColumn < this.config.cols - 1) {
            x2 += t.gridX;
        }

        if (t.originalRow > 0) {
            y1 = t.y - t.gridY;
        }

        if (t.originalRow < this.config.rows - 1) {
            y2 += t.gridY;
        }

        // The two bands form a cross, and the piece's own cell is outlined last in a second colour
        // so that it sits on top.
        cvs.drawRect(x1, t.y, x2, t.y + t.gridY, this.outlinePaint);
        cvs.drawRect(t.x, y1, t.x + t.gridX, y2, this.outlinePaint);
        this.outlinePaint.setColor(-1056977920);
        cvs.drawRect(t.x, t.y, t.x + t.gridX, t.y + t.gridY, this.outlinePaint);
    }

    private boolean areAdjacent(PuzzlePiece t1, PuzzlePiece t2) {
        // Neighbours differ by one step in exactly one direction: (2,3) and (2,4) sum to 1 and are
        // adjacent, while the diagonal pair (2,3) and (3,4) sums to 2 and is not.
        return Math.abs(t1.originalRow - t2.originalRow) + Math.abs(t1.originalColumn - t2.originalColumn) == 1;
    }

    @Override
    public void layoutBoard(int w, int h) {
        super.layoutBoard(w, h);
        int i = 0;
        int pieceCount = this.board.pieces.size();

        PuzzlePiece a;
        PuzzlePiece b;
        // Every piece, restored or new, is shifted into view coordinates before any swap happens.
        while(i < pieceCount) {
            a = this.board.pieces.get(i);
            a.x += this.offsetX;
            a.y += this.offsetY;
            ++i;
        }

        // Scramble a new game by swapping random pairs of grid cells.
        if (!this.restoredFromSave) {
            Random r = new Random();
            // pieceCount × 3.31 swaps, cut to int, e.g. 16 pieces give 52 swaps.
            int totalSteps = (int)(pieceCount * 3.31F);
            int columns = this.board.columns;
            int rows = this.board.rows;

            for(int step = 0; step < totalSteps; ++step) {
                int aCol = 0;
                int bCol = 0;
                int aRow = 0;
                int bRow = 0;

                // Redraws all four indices until the two cells differ; the zeros set above make
                // the first check fail, so at least one draw always happens.
                do {
                    if (aCol != bCol || aRow != bRow) {
                        break;
                    }

                    aCol = r.nextInt(columns);
                    bCol = r.nextInt(columns);
                    aRow = r.nextInt(rows);
                    bRow = r.nextInt(rows);
                } while(true);

                // The grid is indexed [row][column].
                a = this.board.grid[aRow][aCol];
                b = this.board.grid[bRow][bCol];
                this.board.swap(a, b, false);
            }
        }

        // With reshaping on, board data is updated and every piece re-rendered after the scramble,
        // the same way it is after each swap in handleTouch.
        if (this.settings.reshapePieces) {
            this.board.update();
            this.pieceFactory.renderPieces(this.board.pieces, this.config.style);
        }

        this.setDrawGrid(null);
    }

    @Override
    public void drawContent(Canvas cvs) {
        if (this.board.pieces != null) {
            this.drawTiles(cvs, null);
            if (this.selectedPiece != null) {
                this.drawHighlight(this.selectedPiece, cvs, this.outlinePaint);
            }

            // The overlay is drawn last, above both the tiles and the highlight.
            if (this.useFixedShape) {
                this.drawOverlay(cvs, this.outlinePaint, this.board.pieces);
            }
        }

    }

    @Override
    public boolean handleTouch(int action, float x, float y) {
        if (!super.handleTouch(action, x, y)) {
            switch(action) {
                case MotionEvent.ACTION_DOWN:
                    // A press on a visible piece selects it only when nothing is selected yet,
                    // keeping an existing selection so the release can swap with it. A press on
                    // the selected piece itself, on empty space or on a hidden piece clears the
                    // selection.
                    PuzzlePiece t = this.board.pieceAt(x, y);
                    if (t != null && t.visible && t != this.selectedPiece) {
                        if (this.selectedPiece == null) {
                            this.selectedPiece = t;
                        }
                        break;
                    }

                    this.selectedPiece = null;
                    break;
                case MotionEvent.ACTION_UP:
                    PuzzlePiece pickedPiece = this.board.pieceAt(x, y);
                    // On release over a visible piece with a selection, an adjacent piece swaps,
                    // counts a move and checks for a solve. A non-adjacent piece clears the
                    // selection with the wrong sound, and the selected piece itself keeps it. Any
                    // other release clears it, and MOVE events only trigger a redraw.
                    if (pickedPiece != null && pickedPiece.visible && this.selectedPiece != null) {
                        if (pickedPiece != this.selectedPiece) {
                            if (this.areAdjacent(this.selectedPiece, pickedPiece)) {
                                this.incrementMoves();
                                this.board.swap(this.selectedPiece, pickedPiece, false);
                                this.selectedPiece = null;
                                if (this.settings.reshapePieces) {
                                    this.board.update();
                                    this.pieceFactory.renderPieces(this.board.pieces, this.config.style);
                                }

                                this.soundManager.playSwapSound();
                                if (this.board.isSolved()) {
                                    this.finishGame();
                                }
                                break;
                            }

                            this.selectedPiece = null;
                            this.soundManager.playWrongSound();
                            break;
                        }
                        break;
                    }

                    this.selectedPiece = null;
            }

            this.postInvalidate();
        }

        return true;
    }
}
