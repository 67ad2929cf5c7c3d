/*
 * Runs a free-drag puzzle board where pieces are dragged with a finger, snapped into matching
 * slots and, when the setting is on, parked in a tray of loose pieces. Each piece's pieceIndex
 * says where it lives: 1 means the tray owns and draws it, and 0 means it is on the board and
 * drawn here. layoutBoard fills the tray and applies the view offset. handleTouch moves, rotates,
 * snaps or returns pieces, and drawContent paints the tray and then the board. onReset re-syncs
 * the tray when settings change, and the tray's drop listener hands a piece back to this view
 * already mid-drag.
 */
package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.PuzzlePiece;
import com.melmetro.android.game.yopuzzle.animation.PiecesTray;
import com.melmetro.android.game.yopuzzle.util.DeviceUtil;

import java.util.Iterator;

public class SlideBoardView extends PuzzleView {
    /**
     * Tray of loose pieces, which also draws them, flings them and reports drops back through its
     * listener; releaseBitmaps sets it to null.
     */
    private PiecesTray animator;
    /**
     * Touch point where the current drag began; MOVE offsets the piece by the finger's distance
     * from here, and UP uses it to tell a tap from a drag.
     */
    private float downX;
    private float downY;
    /**
     * Piece position when the drag began, so MOVE sets an absolute position instead of adding up
     * deltas.
     */
    private float tileStartX;
    private float tileStartY;
    /**
     * Copy of settings.showPiecesTray taken at layout and on reset; every tray call in this class
     * checks it.
     */
    private boolean trayShown;
    private boolean dragging;
    private boolean showShadow;
    private boolean hintMode;
    private Paint shadowPaint;
    private int shadowOffset;
    /**
     * Wall-clock time of the press, checked on release against the 150 ms tap limit.
     */
    private long downTime;

    public SlideBoardView(Context context, Handler handler) {
        super(context, handler);
        this.hintMode = false;
        this.shadowPaint = new Paint();
        this.mode = 1;
        this.showEdgeVisible = true;
        this.alternate = true;
        this.sortVisible = true;
        this.shadowPaint.setColorFilter(this.getShadowColorFilter());
        // The shadow copy is drawn this many device pixels right of and below the selected piece.
        this.shadowOffset = DeviceUtil.dp(6);
        this.animator = DragView.createTray(this.board);
        this.animator.setListener(new PiecesTray.DropListener() {
            @Override
            public void onPieceDropped(PuzzlePiece piece, float x, float y) {
                // Centres the piece on the drop point, marks it as on the board and starts a drag
                // from there, so the same touch keeps moving it without a new ACTION_DOWN.
                piece.x = x - piece.width / 2;
                piece.y = y - piece.height / 2;
                piece.pieceIndex = 0;
                SlideBoardView.this.board.bringToFront(piece);
                SlideBoardView.this.selectedPiece = piece;
                SlideBoardView.this.beginDrag(SlideBoardView.this.selectedPiece, x, y);
            }
        });
    }

    /**
     * Records where the press and the piece started; this must happen before any ACTION_MOVE,
     * since MOVE only acts while dragging is true.
     */
    private void beginDrag(PuzzlePiece t, float x, float y) {
        this.downX = x;
        this.downY = y;
        this.tileStartX = t.x;
        this.tileStartY = t.y;
        this.dragging = true;
        this.downTime = System.currentTimeMillis();
    }

    /**
     * Only the tray animates here; this returns its fling result while the tray is shown and 0
     * otherwise.
     */
    @Override
    protected int updateAnimations(long timeDelta) {
        return this.trayShown ? this.animator.updateFling(timeDelta) : 0;
    }

    @Override
    public void layoutBoard(int w, int h) {
        super.layoutBoard(w, h);
        this.setDrawGrid(null);
        this.showShadow = this.settings.pieceShadow;
        this.trayShown = this.settings.showPiecesTray;
        // A fresh game puts every piece in the tray, while a restored game returns only the pieces
        // saved with pieceIndex 1.
        if (this.trayShown) {
            this.animator.clear();
            if (this.restoredFromSave) {
                Iterator<PuzzlePiece> it = this.board.pieces.iterator();

                while(it.hasNext()) {
                    PuzzlePiece t = it.next();
                    if (t.pieceIndex == 1) {
                        this.animator.addPiece(t, false);
                    }
                }
            } else {
                Iterator<PuzzlePiece> it = this.board.pieces.iterator();

                while(it.hasNext()) {
                    PuzzlePiece t = it.next();
                    t.pieceIndex = 1;
                    this.animator.addPiece(t, false);
                }
            }

            this.animator.setVisible(true);
        }

        int i;
        if (this.restoredFromSave) {
            // Walks every grid cell, indexed [row][column], so that restored pieces get back the
            // view offset and their stacking order. Without a tray no piece may stay marked as
            // tray-owned, so each one is set to 0.
            for(i = 0; i < this.board.columns; ++i) {
                for(int j = 0; j < this.board.rows; ++j) {
                    PuzzlePiece t = this.board.grid[j][i];
                    if (t.visible) {
                        this.board.bringToFront(t);
                    }

                    // The offset is added to every grid piece, hidden or not, while only visible
                    // ones go to bringToFront.
                    t.x += this.offsetX;
                    t.y += this.offsetY;
                    if (!this.trayShown) {
                        t.pieceIndex = 0;
                    }
                }
            }
        }

        if (this.settings.reshapePieces) {
            ;
        }

    }

    @Override
    public void drawContent(Canvas cvs) {
        if (this.board.pieces != null) {
            // The tray is painted first, so board pieces, including one just dragged out of it,
            // appear on top.
            if (this.trayShown) {
                this.animator.draw(cvs);
            }

            // Counts visible pieces that pass isVisibleInPreview while hint mode is on.
            int sum = 0;
            Iterator<PuzzlePiece> it = this.board.pieces.iterator();

            while (true) {
                while (it.hasNext()) {
                    PuzzlePiece t = it.next();
                    // In hint mode only pieces that are already correct are drawn.
                    if (this.hintMode && t.visible) {
                        if (!this.board.isVisibleInPreview(t)) {
                            continue;
                        }

                        ++sum;
                    }

                    // Tray-owned pieces are left to the tray. For the selected piece the shadow
                    // copy is drawn first, so the piece covers it.
                    if (t.pieceIndex != 1) {
                        if (t == this.selectedPiece && this.showShadow) {
                            cvs.drawBitmap(t.bitmap, t.x + this.shadowOffset, t.y + this.shadowOffset, this.shadowPaint);
                        }

                        cvs.drawBitmap(t.bitmap, t.x, t.y, null);
                    }
                }

                // Once no visible piece passes the preview check, hint mode turns itself off,
                // clears the tray filter and sends listener code 3.
                if (this.hintMode && sum < 1) {
                    this.hintMode = false;
                    this.animator.setFilter(false);
                    this.notifyListener(3);
                }

                return;
            }
        }

    }

    /**
     * Toggles hint mode and returns the new state.
     */
    @Override
    public boolean togglePreview() {
        // The tray filter follows the same flag, and postInvalidate allows the call to come from a
        // non-UI thread.
        this.hintMode = !this.hintMode;
        this.animator.setFilter(this.hintMode);
        this.postInvalidate();
        return this.hintMode;
    }

    @Override
    public boolean handleTouch(int action, float x, float y) {
        // The base class sees the touch first; this view acts only when it returns false, and the
        // touch is always reported as consumed.
        if (!super.handleTouch(action, x, y)) {
            switch(action) {
                case MotionEvent.ACTION_DOWN:
                    // Picks the piece under the finger; on a hit it is raised above the others and
                    // the drag start point is recorded.
                    this.selectedPiece = this.board.pickPiece(x, y, true, 0);
                    if (this.selectedPiece != null) {
                        this.board.bringToFront(this.selectedPiece);
                        this.beginDrag(this.selectedPiece, x, y);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (this.selectedPiece != null) {
                        // Releasing a single piece (one with no children) over the tray hands it
                        // back, provided dropPiece accepts it; the piece is then tray-owned, and
                        // nothing else happens for this release, not even a move count.
                        if (this.trayShown && !this.selectedPiece.hasChildren() && !this.animator.isOutside(x, y) && this.animator.dropPiece(this.selectedPiece, x, y)) {
                            this.selectedPiece.pieceIndex = 1;
                            this.dragging = false;
                            this.selectedPiece = null;
                            break;
                        }

                        // A short tap without movement rotates the piece by 90 degrees.
                        boolean rotating = false;
                        if (this.config.rotation != 0) {
                            long timeSince = System.currentTimeMillis() - this.downTime;
                            float dx = Math.abs(x - this.downX);
                            float dy = Math.abs(y - this.downY);
                            // Example: a release after 120 ms and 10 px of travel counts as a tap,
                            // while 200 ms or 16 px does not. Rotation steps through 0, 90, 180
                            // and 270, then back to 0.
                            if (timeSince <= 150L && dx < 16.0F && dy < 16.0F) {

                                int rotation = this.selectedPiece.rotation + 90;
                                if (rotation > 270) {
                                    rotation = 0;
                                }

                                rotating = true;
                                this.soundManager.playRotateSound();
                                this.selectedPiece.rotateAroundCenter(rotation);
                                this.pieceFactory.renderPiece(this.selectedPiece, this.config.style);
                            }
                        }

                        // findSlot gets the position without the view offset. On a match the
                        // offset is added back to whatever position findSlot left; otherwise the
                        // saved screen position is restored.
                        float oldX = this.selectedPiece.x;
                        float oldY = this.selectedPiece.y;
                        this.selectedPiece.x = this.selectedPiece.x - this.offsetX;
                        this.selectedPiece.y = this.selectedPiece.y - this.offsetY;
                        PuzzlePiece slot = this.board.findSlot(this.selectedPiece, DeviceUtil.dp(this.config.tileSize));
                        if (slot != null) {
                            this.selectedPiece.x += this.offsetX;
                            this.selectedPiece.y += this.offsetY;
                            slot.visible = false;
                            this.soundManager.playJoinSound();
                            // On completion the piece is set exactly at its anchor, shifted by its
                            // own offset and the view offset, and the tray is hidden before
                            // finishGame.
                            if (this.board.isComplete()) {
                                this.selectedPiece.x = this.selectedPiece.anchorX - this.selectedPiece.offsetX + this.offsetX;
                                this.selectedPiece.y = this.selectedPiece.anchorY - this.selectedPiece.offsetY + this.offsetY;
                                this.selectedPiece.updateBounds(false);
                                this.animator.setVisible(false);
                                this.finishGame();
                            }

                            if (this.settings.reshapePieces) {
                                ;
                            }

                            this.postInvalidate();
                        } else {
                            this.selectedPiece.x = oldX;
                            this.selectedPiece.y = oldY;
                        }

                        // A tap that rotated the piece is not counted; a drag counts as a move
                        // whether or not it found a slot.
                        if (!rotating) {
                            this.incrementMoves();
                        }

                        this.selectedPiece = null;
                        this.dragging = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (this.dragging && this.selectedPiece != null) {
                        // New position is the start position plus finger travel. For example, a
                        // press at (100,100) on a piece at (40,60), then a move to (130,90), puts
                        // the piece at (70,50).
                        this.selectedPiece.x = x - this.downX + this.tileStartX;
                        this.selectedPiece.y = y - this.downY + this.tileStartY;
                    }
                    break;
            }

            // With no piece held, the same event is passed on to the tray.
            if (this.selectedPiece == null && this.trayShown) {
                this.animator.onTouch(action, x, y);
            }

            this.postInvalidate();
        }

        return true;
    }

    @Override
    public void onReset() {
        this.showShadow = this.settings.pieceShadow;
        // Only a change in the tray setting rebuilds state. Turning the tray on moves every
        // visible piece into it with the current hint filter; turning it off marks every piece as
        // on the board and calls updatePieces.
        if (this.trayShown != this.settings.showPiecesTray) {
            this.trayShown = this.settings.showPiecesTray;
            this.animator.clear();
            if (this.trayShown) {
                Iterator<PuzzlePiece> it = this.board.pieces.iterator();

                while(it.hasNext()) {
                    PuzzlePiece t = it.next();
                    if (t.visible) {
                        t.pieceIndex = 1;
                        this.animator.addPiece(t, false);
                    }
                }

                this.animator.setVisible(true);
                this.animator.setFilter(this.hintMode);
            } else {
                Iterator<PuzzlePiece> it = this.board.pieces.iterator();

                while(it.hasNext()) {
                    PuzzlePiece t = it.next();
                    t.pieceIndex = 0;
                }

                this.updatePieces();
            }
        }

        this.postInvalidate();
    }

    @Override
    public void releaseBitmaps() {
        // The tray is recycled and dropped before the base class releases its own bitmaps.
        if (this.animator != null) {
            this.animator.recycle();
            this.animator = null;
        }

        super.releaseBitmaps();
    }
}
