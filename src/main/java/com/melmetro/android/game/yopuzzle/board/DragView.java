/*
 * Runs the free-drag jigsaw mode: pieces are moved with the finger, snapped to neighbours on
 * release, and loose pieces can be kept in a tray. On a fresh game, layoutBoard reads the settings
 * and can put every piece into the tray. After that, handleTouch drives each drag: ACTION_DOWN
 * picks a piece, ACTION_MOVE shifts it by the finger's travel, and ACTION_UP drops it into the
 * tray, rotates it on a tap, or snaps it. drawContent paints the tray first, then the board pieces
 * not held in it. selectedPiece, dragging and the start coordinates set by startDrag carry one
 * drag across those touch events.
 */
package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.Board;
import com.melmetro.android.game.yopuzzle.PuzzlePiece;
import com.melmetro.android.game.yopuzzle.animation.PiecesTray;
import com.melmetro.android.game.yopuzzle.util.DeviceUtil;

public class DragView extends PuzzleView {
    // Start of a drag operation
    private float startX;
    /**
     * Piece position when the drag began. ACTION_MOVE adds the finger's travel since startX/startY
     * to it, so the piece keeps its offset from the finger.
     */
    private float pieceStartX;
    private float startY;
    private float pieceStartY;
    /**
     * Set only by startDrag and cleared on release. ACTION_MOVE moves nothing unless it is true.
     */
    private boolean dragging;

    // Time the drag started, used to detect taps
    private long pressTime;

    private boolean previewOn = false; // Is preview picture showing?

    private boolean trayShown; // Keep loose pieces in the tray
    private boolean showShadow; // Show a shadow under the dragged piece
    private boolean sortPieces; // Send connected pieces to the back
    private PiecesTray animator;

    /**
     * The shadow is the piece bitmap itself drawn through this colour filter, shifted down and
     * right by shadowOffset.
     */
    private Paint shadowPaint = new Paint();
    private int shadowOffset;

    public DragView(Context context, Handler parentHandler) {
        super(context, parentHandler);
        mode = MODE_JIGSAW;
        showEdgeVisible = true;
        alternate = true;
        sortVisible = true;

        this.shadowPaint.setColorFilter(getShadowColorFilter());
        this.shadowOffset = DeviceUtil.dp(6);

        // Tray to drop pieces onto
        this.animator = createTray(board);
        // Called when a piece is pulled out of the tray. It becomes a board piece (index 0) and a
        // drag starts at the drop point, so the following move events carry it. For example, a
        // piece 80 wide dropped at x 200 gets x 160, centred under the finger.
        animator.setListener(new PiecesTray.DropListener() {
            @Override
            public void onPieceDropped(PuzzlePiece piece, float dropX,
                    float dropY) {
                piece.x = dropX - piece.width / 2;
                piece.y = dropY - piece.height / 2;
                piece.pieceIndex = 0;
                board.bringToFront(piece);
                selectedPiece = piece;
                startDrag(selectedPiece, dropX, dropY);
            }
        });
    }

    public static PiecesTray createTray(Board board) {
        int xMargin = DeviceUtil.dp(3);
        int traySize = DeviceUtil.dp(56);
        // Worked example, if dp(56) gives 168 and dp(3) gives 9 on a 1080-wide portrait screen:
        // the strip starts at x 168, y 9, and is 1080-168-9 = 903 wide and 168 high. In landscape,
        // width and height swap roles and the strip hugs the right edge.
        int width = DeviceUtil.screenWidth - traySize - xMargin;
        int xCorner;
        int height;
        // Vertical strip on the right in landscape, horizontal strip at the top otherwise
        if (DeviceUtil.isLandscape()) {
            xCorner = DeviceUtil.screenWidth - traySize - xMargin;
            height = DeviceUtil.screenHeight - xMargin * 2;
            width = traySize;
        } else {
            height = traySize;
            xCorner = traySize;
        }
        return new PiecesTray(board, xCorner, xMargin, width, height,
                DeviceUtil.density);
    }

    /**
     * Both the finger and the piece origin are stored, because ACTION_MOVE works from deltas
     * against these values, not from absolute positions.
     */
    private void startDrag(PuzzlePiece piece, float x, float y) {
        startX = x;
        startY = y;
        pieceStartX = piece.x;
        pieceStartY = piece.y;
        dragging = true;

        // Remember when the drag started to detect taps
        pressTime = System.currentTimeMillis();
    }

    @Override
    protected int updateAnimations(long tickLength) {
        // Only the tray animates here, so with no tray there is nothing to advance and 0 is
        // returned.
        return trayShown ? animator.updateFling(tickLength) : 0;
    }

    @Override
    public void layoutBoard(int w, int h) {
        super.layoutBoard(w, h);

        if (settings.reshapePieces) {
        }
        // The settings are read after super.layoutBoard, so they apply to the board just laid out.
        sortPieces = settings.sortPieces;
        showShadow = settings.pieceShadow;
        trayShown = settings.showPiecesTray;

        if (restoredFromSave) {
            board.sortPieces();
        }

        if (trayShown) {
            // Cleared before refilling, so a second layout does not add pieces to the tray twice.
            animator.clear();

            if (restoredFromSave) {
                // Put back the pieces that were in the tray
                for (PuzzlePiece piece : board.pieces) {
                    // A restored game keeps its split: only pieces saved with index 1 go back into
                    // the tray.
                    if (piece.pieceIndex == 1) {
                        animator.addPiece(piece, false);
                    }
                }
            } else {
                // Put every piece into the tray
                for (PuzzlePiece piece : board.pieces) {
                    piece.pieceIndex = 1; // 1 marks a piece held in the tray
                    animator.addPiece(piece, false);
                }
            }
            animator.setVisible(true);

        } else if (restoredFromSave) {
            // Without the tray all pieces are on the board
            for (PuzzlePiece piece : board.pieces) {
                // Reset every flag so that drawContent does not skip pieces that were in the tray
                // when the game was saved.
                piece.pieceIndex = 0;
            }
        }
    }

    @Override
    void drawContent(Canvas canvas) {
        // The tray is painted first, then board pieces in list order, so later pieces cover
        // earlier ones.
        if (board.pieces != null) {
            if (trayShown) {
                this.animator.draw(canvas);
            }
            // previewCount counts the pieces shown in preview mode. When fewer than two remain, the
            // preview switches itself off below.
            int previewCount = 0;

            for (PuzzlePiece piece : board.pieces) {
                if (previewOn) {
                    // A hidden piece is skipped before the tray check, so previewCount also counts
                    // visible pieces that are sitting in the tray.
                    if (!board.isVisibleInPreview(piece)) {
                        continue;
                    }
                    ++previewCount;
                }
                if (piece.pieceIndex == 1) {
                    // Skip pieces waiting in the tray, drawn by the PiecesTray above
                    continue;
                }

                // The shadow of the held group is drawn before the group itself, so the real
                // bitmaps cover it and only the offset edge shows.
                if (piece == selectedPiece && showShadow) {
                    final int childCount = piece.childCount();
                    for (int j = 0; j < childCount; j++) {
                        PuzzlePiece child = piece.getChild(j);
                        canvas.drawBitmap(child.bitmap, child.x + shadowOffset, child.y
                                + shadowOffset, this.shadowPaint);
                    }
                    canvas.drawBitmap(piece.bitmap, piece.x + shadowOffset,
                            piece.y + shadowOffset, this.shadowPaint);
                }

                final int childCount = piece.childCount();
                for (int j = 0; j < childCount; j++) {
                    PuzzlePiece child = piece.getChild(j);
                    canvas.drawBitmap(child.bitmap, child.x, child.y, null);
                }
                canvas.drawBitmap(piece.bitmap, piece.x, piece.y, null);
            }

            // Once the preview shows fewer than two pieces, it ends itself: the tray filter is
            // dropped, the board is resorted and the listener gets message 3.
            if (this.previewOn && previewCount < 2) {
                this.previewOn = false;
                animator.setFilter(false);
                board.sortPieces();
                notifyListener(3);
            }
        }
    }
    
    @Override
    public boolean togglePreview() {
        // Toggle the preview
        previewOn = !previewOn;
        // The tray filter follows previewOn. postInvalidate can be called from any thread.
        animator.setFilter(previewOn);
        postInvalidate();
        return previewOn;
    }

    @Override
    public boolean handleTouch(int action, float x, float y) {
        // Touches that the parent handles are not processed here. Either way the method returns
        // true, so the event is always consumed.
        if (!super.handleTouch(action, x, y)) {
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                selectedPiece = board.pickPiece(x, y, true, 0);
                if (selectedPiece != null) {
                    // Draw the picked piece on top of the others
                    board.bringToFront(selectedPiece);
                    startDrag(selectedPiece, x, y);
                }
                break;

            case MotionEvent.ACTION_UP:
                if (selectedPiece != null) {
                    // Only a lone piece with no children can go back into the tray, and only when
                    // it is released inside the tray and the tray accepts it. In that case there
                    // is no snap, no rotation and no move counted.
                    if (trayShown && !selectedPiece.hasChildren() &&
                            !animator.isOutside(x, y) && animator.dropPiece(selectedPiece, x, y)) {
                        selectedPiece.pieceIndex = 1; // 1 marks a piece held in the tray
                        selectedPiece = null;
                        dragging = false;
                        break;
                    }
                    
                    // A short tap rotates the piece
                    boolean manualRotation = false;
                    if (config.rotation != 0) {
                        long tapLength = System.currentTimeMillis() - pressTime;
                        // A press counts as a tap only if it lasts 150 ms or less and moves under
                        // 16 px on each axis. For example, 120 ms with a shift of 10 px rotates,
                        // while 200 ms drags.
                        if (tapLength > 150 || Math.abs(x - startX) >= 16 || Math.abs(y - startY) >= 16) {
                            // Treat as drag
                        } else {
                            // Rotation cycles 0, 90, 180, 270: from 270 the sum is 360, which
                            // wraps to 0.
                            int rotation = selectedPiece.rotation + 90;
                            if (rotation > 270) {
                                rotation = 0;
                            }
                            selectedPiece.rotateGroup(rotation);
                            this.pieceFactory.renderPieceWithLinks(selectedPiece, config.style);
                            soundManager.playRotateSound();
                            manualRotation = true; // Avoid penalty for rotate
                        }
                    }

                    // The snap tolerance is the configured tile size converted with DeviceUtil.dp.
                    // A non-null result is the piece it joined.
                    PuzzlePiece targetPiece = board.trySnap(selectedPiece, DeviceUtil.dp(config.tileSize));
                    if (targetPiece != null) {
                        if (board.isAllConnected()) {
                            // Correct orientation if needed
                            board.pieces.get(0).rotateGroup(0);

                            // Place the finished puzzle in the centre of the view
                            int pw = puzzleBitmap.getWidth();
                            int ph = puzzleBitmap.getHeight();
                            // posX is the left edge of the centred image. For example, a view 1080
                            // wide and an image 900 wide give posX 90. The selected group is then
                            // placed from this origin using its own anchor minus offset.
                            int posX = (viewWidth - pw) / 2;
                            int posY = (viewHeight - ph) / 2;
                            selectedPiece.x = posX + (selectedPiece.anchorX - selectedPiece.offsetX);
                            selectedPiece.y = posY + (selectedPiece.anchorY - selectedPiece.offsetY);
                            selectedPiece.updateBounds(false);

                            // Hide the tray
                            animator.setVisible(false);

                            // Finish game
                            finishGame();
                        }
                        
                        if (settings.reshapePieces) {
                        }		
                        // With sorting on, the joined group goes to the back of the list, so it is
                        // drawn under loose pieces.
                        if (sortPieces) {
                            board.pieces.remove(targetPiece);
                            board.sendToBack(targetPiece);
                        }
                        soundManager.playJoinSound();

                    } else if (sortPieces && selectedPiece.hasChildren()) {
                        // No connection, and part of an assembly, not just a single piece
                        board.pieces.remove(selectedPiece);
                        board.sendToBack(selectedPiece);
                    }

                    if (!manualRotation) {
                        // If the user rotated a piece with a tap, don't count a move
                        incrementMoves();
                    }

                    // Clearing both ends the drag, so later ACTION_MOVE events leave pieces alone
                    // until the next ACTION_DOWN.
                    selectedPiece = null;
                    dragging = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragging && selectedPiece != null) {
                    // For example, if the drag started with the finger at 100 and the piece at 40,
                    // the finger at 130 puts the piece at 70.
                    selectedPiece.x = pieceStartX + (x - startX);
                    selectedPiece.y = pieceStartY + (y - startY);

                    // The bounds are refreshed right after the position changes, so later picking
                    // and snapping use the new place.
                    selectedPiece.updateBounds(false);
                }
                break;

            default:
                break;
            }

            // Because selectedPiece is null after a tray drop or a miss on ACTION_DOWN, the tray
            // also receives those events.
            if (selectedPiece == null && trayShown) {
                // Let the tray handle touches while no piece is held
                this.animator.onTouch(action, x, y);
            }
            postInvalidate();
        }
        return true;
    }
    
    @Override
    public void onReset() {
        // The shadow and sort settings are re-read on every reset. The tray is rebuilt only when
        // its setting has changed.
        this.showShadow = settings.pieceShadow;
        this.sortPieces = settings.sortPieces;

        if (sortPieces) {
            board.sortPieces();
        }
        if (trayShown != settings.showPiecesTray) {
            trayShown = settings.showPiecesTray;
            animator.clear();
            // Pieces already joined to others stay on the board, and only lone pieces move into
            // the tray.
            if (trayShown) {
                for (PuzzlePiece piece : board.pieces) {
                    if (!piece.hasChildren()) {
                        piece.pieceIndex = 1; // 1 marks a piece held in the tray
                        animator.addPiece(piece, false);
                    }
                }
                animator.setVisible(true);
                animator.setFilter(previewOn);
            } else {
                for (PuzzlePiece piece : board.pieces) {
                    // With the tray turned off, every piece returns to the board and updatePieces
                    // is called after.
                    piece.pieceIndex = 0;
                }
                updatePieces();
            }
        }
        postInvalidate();
    }
    
    @Override
    public void releaseBitmaps() {
        // Release the bitmaps held by the tray
        if (animator != null) {
            // The tray's bitmaps are recycled and the tray is dropped before the parent releases
            // its own bitmaps.
            animator.recycle();
            animator = null;
        }
        super.releaseBitmaps();
    }
}
