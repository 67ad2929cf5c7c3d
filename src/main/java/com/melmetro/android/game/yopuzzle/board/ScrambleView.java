package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.PuzzlePiece;

import java.util.Random;

/**
 * Swap puzzle mode: the user taps one piece, then another, and the two pieces trade places. The
 * puzzle is solved when every piece is back in its grid cell.
 */
public class ScrambleView extends PuzzleView {
	private Paint paint3;

	public ScrambleView(Context context, Handler parentHandler) {
		super(context, parentHandler);
		mode = 3;
		alternate = false;
		paint3 = new Paint();
	}
	
	private void drawPieces(Canvas canvas, Paint paint) {
		final int size = board.pieces.size();
		for (int i = 0; i < size; i++) {
			PuzzlePiece piece = board.pieces.get(i);
			canvas.drawBitmap(piece.bitmap, piece.x, piece.y, null);
		}
	}

	@Override
	public void layoutBoard(int w, int h) {
		super.layoutBoard(w, h);
		
		// Shift all the pieces by the board offset
		int nPieces = board.pieces.size();
		for (int i = 0; i < nPieces; i++) {
			PuzzlePiece piece = board.pieces.get(i);
			// The pieces are shifted before the scramble below, so the swapped pieces already have
			// their on-screen positions.
			piece.x += offsetX;
			piece.y += offsetY;
		}

		if (!restoredFromSave) {
			// Randomly swap pieces to create a scrambled image
			Random rand = new Random();
			// There are about 3.31 random swaps per piece. For example, 12 pieces get 39 swaps
			// (39.72 truncated).
			int nRandChecks = (int)(nPieces * 3.31f);
			for	(int i = 0; i < nRandChecks; i++) {
				int i1, j1, i2, j2;
				i2 = 0;
				j2 = 0;
				i1 = 0;
				j1 = 0;
				// All four indices start at 0, so the loop always runs at least once. It repeats
				// until the two cells differ.
				while (i1 == i2 && j1 == j2) { // Ensure we get a different
												// piece
					i1 = rand.nextInt(board.columns);
					i2 = rand.nextInt(board.columns);
					j1 = rand.nextInt(board.rows);
					j2 = rand.nextInt(board.rows);
				}
				PuzzlePiece piece1 = board.grid[j1][i1];
				PuzzlePiece piece2 = board.grid[j2][i2];
				board.swap(piece1, piece2, false);
			}
		}
		
		// This runs after the shuffle, so the shapes and bitmaps are rebuilt for the final
		// arrangement.
		if (settings.reshapePieces) {
			board.update();
			pieceFactory.renderPieces(board.pieces, config.style);				
		}
		
		set_draw_grid(null);
	}

	@Override
	public void drawContent(Canvas canvas) {
		if (board.pieces != null) {
			// draw the pieces of the puzzle
			drawPieces(canvas, null);

			// draw the selected piece
			if (selectedPiece != null) {
				// The highlight rectangle is one grid cell, using gridX and gridY as its width and
				// height.
				paint3.setColor(0xc0ffcc00);
				paint3.setStrokeWidth(5);
				paint3.setStyle(Paint.Style.STROKE);
				canvas.drawRect(selectedPiece.x, selectedPiece.y,
						selectedPiece.x + selectedPiece.gridX, selectedPiece.y
								+ selectedPiece.gridY, paint3);
			}

			// draw the overlay image
			if (useFixedShape) {
				drawOverlay(canvas, paint3, board.pieces);
			}
		}
	}

	@Override
	public boolean handleTouch(int action, float x, float y) {
		if (!super.handleTouch(action, x, y)) {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				PuzzlePiece piece = board.pieceAt(x, y);
				// When a piece is already selected, touching a different piece keeps the first
				// selection. The swap itself happens on ACTION_UP.
				if (piece != null && piece.visible && piece != selectedPiece) {
					// select the touched piece only if no piece is
					// selected yet
					if (selectedPiece == null) {
						selectedPiece = piece;
					}
				} else {
					// touching empty space or the selected piece again
					// clears the selection
					selectedPiece = null;
				}
				break;

			case MotionEvent.ACTION_UP:
				piece = board.pieceAt(x, y);
				if (piece != null && piece.visible) {
					// swap the two selected piece
					if (piece != selectedPiece
							&& selectedPiece != null) {
						incrementMoves();
						board.swap(selectedPiece, piece, false);
						
						selectedPiece = null;
						
						if (settings.reshapePieces) {
							board.update();
							pieceFactory.renderPieces(board.pieces, config.style);				
						}
						
						soundManager.playSwapSound(); // Swap
						
						// Completion is checked only after a swap.
						boolean isSolved = board.isSolved();
						if (isSolved) {
							finishGame();
						}						
					}
				} else {
					// no piece under the finger, makes no selection
					selectedPiece = null;
				}
				break;

			default:
				break;
			}
			postInvalidate();
		}
		// Always returns true, so every touch counts as handled.
		return true;
	}
}
