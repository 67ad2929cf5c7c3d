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
	private Paint highlightPaint;

	public ScrambleView(Context context, Handler parentHandler) {
		super(context, parentHandler);
		mode = 3;
		alternate = false;
		highlightPaint = new Paint();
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
			int swapCount = (int)(nPieces * 3.31f);
			for	(int i = 0; i < swapCount; i++) {
				int col1, row1, col2, row2;
				col2 = 0;
				row2 = 0;
				col1 = 0;
				row1 = 0;
				// All four indices start at 0, so the loop always runs at least once. It repeats
				// until the two cells differ.
				while (col1 == col2 && row1 == row2) { // Ensure we get a different
												// piece
					col1 = rand.nextInt(board.columns);
					col2 = rand.nextInt(board.columns);
					row1 = rand.nextInt(board.rows);
					row2 = rand.nextInt(board.rows);
				}
				board.swap(board.grid[row1][col1], board.grid[row2][col2], false);
			}
		}
		
		// This runs after the shuffle, so the shapes and bitmaps are rebuilt for the final
		// arrangement.
		if (settings.reshapePieces) {
			board.update();
			pieceFactory.renderPieces(board.pieces, config.style);				
		}
		
		setDrawGrid(null);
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
				highlightPaint.setColor(0xc0ffcc00);
				highlightPaint.setStrokeWidth(5);
				highlightPaint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(selectedPiece.x, selectedPiece.y,
						selectedPiece.x + selectedPiece.gridX, selectedPiece.y
								+ selectedPiece.gridY, highlightPaint);
			}

			// draw the overlay image
			if (useFixedShape) {
				drawOverlay(canvas, highlightPaint, board.pieces);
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
						if (board.isSolved()) {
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
