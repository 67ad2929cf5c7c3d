package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.PuzzlePiece;

import java.util.Random;

/**
 * Board where tapping a piece flips it and its up, down, left and right neighbours; the game ends
 * when every piece is on.
 */
public class ToggleGameView extends PuzzleView
{
	private Bitmap cachedBitmap = null;	// grayscale copy of the puzzle image, drawn as the grid background

	public ToggleGameView(Context context, Handler handler)	{
		super(context, handler);
		mode = 5;
		alternate = false;
	}
	/*
	 * Create grayscale bitmap
	 */
	private Bitmap toGrayscale(Bitmap bmpOriginal)	{
        int w, h;
        w = bmpOriginal.getWidth();
        h = bmpOriginal.getHeight();

        Bitmap bmpGrayscale = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmpOriginal, 0, 0, paint);
        return bmpGrayscale;
	}
	/*
	 * Draw pieces
	 */
	private void drawPieces(Canvas canvas, Paint alphaPaint)	{
		// Draw bitmap pieces
    	int size = board.pieces.size();
    	for(int i=0; i<size; i++) {
    		PuzzlePiece piece = board.pieces.get(i);
    		// Pieces that are off are skipped, so the grayscale grid background shows through in
    		// their place.
    		if (piece.visible) {	// if piece is ON
    			canvas.drawBitmap(piece.bitmap, piece.x, piece.y, null);
    		}
    	}
	}
	/*
	 * This method will evaluate current board status whether game is done or not
	 * Return true if all pieces are "ON"
	 */
	private boolean isAllOn() {
		boolean ret = true;

    	int size = board.pieces.size();
    	for(int i=0; i<size; i++) {
    		PuzzlePiece piece = board.pieces.get(i);
    		// Stops at the first piece that is off; an empty piece list counts as done.
    		if (!piece.visible) {
    			ret = false;
    			break;
    		}
    	}

		return ret;
	}
	/*
	 * Override method
	 */
	@Override
	public void layoutBoard(int w, int h) {
		super.layoutBoard(w,h);
		// Set coordinate for each puzzle piece
    	int size = board.pieces.size();
    	for(int i=0; i<size; i++) {
    		PuzzlePiece piece = board.pieces.get(i);
    		// Runs after super.layoutBoard so the board offset is added to the positions that call
    		// has just computed.
    		piece.x += offsetX;
    		piece.y += offsetY;
    	}

    	// New build grey scaled cached bitmap
    	if (cachedBitmap!=null) cachedBitmap.recycle();	// Free unused resource first
    	// The old copy is recycled first because each layout builds a new one from puzzleBitmap.
    	cachedBitmap = toGrayscale(puzzleBitmap);
    	setDrawGrid(cachedBitmap);

    	// If new board (not load from save), shuffle!
    	if (!restoredFromSave) {
            Random random = new Random();
        	// Randomly toggle pieces to scramble the board
    		int target = (int)(61.33f*config.rows*config.cols);
            for (int i=0; i<target; i++) {
                togglePiece(board.pieces.get(random.nextInt(size)), config.rows, config.cols);
            }
    	}
	}
	/*
	 * Override method
	 */
	@Override
	public void drawContent(Canvas canvas)	{
		if (board.pieces!=null)	{
			drawPieces(canvas, null);
		}
	}
	/*
	 * Toggle specified piece and its neighbors.
	 */
	void togglePiece(PuzzlePiece piece, int rows, int columns) {
		// The bounds checks leave edge pieces with three neighbours and corner pieces with two.
		// board.grid is indexed [row][column].
		piece.visible = !piece.visible;

		PuzzlePiece neighbor;
		if (piece.row > 0) {
			neighbor = board.grid[piece.row-1][piece.column];
			neighbor.visible = !neighbor.visible;
		}
		if (piece.row < rows-1) {
			neighbor = board.grid[piece.row+1][piece.column];
			neighbor.visible = !neighbor.visible;
		}
		if (piece.column > 0) {
			neighbor = board.grid[piece.row][piece.column-1];
			neighbor.visible = !neighbor.visible;
		}
		if (piece.column < columns-1) {
			neighbor = board.grid[piece.row][piece.column+1];
			neighbor.visible = !neighbor.visible;
		}
	}
	@Override
	public boolean handleTouch(int action, float x, float y)  {
		// Only events the base view leaves unhandled reach the board. A move counts on ACTION_UP
		// alone, and the method always returns true.
		boolean handled = super.handleTouch(action, x, y);
		if (!handled) {
			switch (action)  {
			case MotionEvent.ACTION_UP:
				PuzzlePiece piece = board.pieceAt(x, y);
				if (piece != null) {
					incrementMoves();
					togglePiece(piece, config.rows, config.cols);
					soundManager.playMoveSound();
					if (isAllOn()) {
						finishGame();
					}
				}
                break;
			} // end switch
            // Redraws after any unhandled event, not only after a toggle.
            postInvalidate();
		}

		return true;
	}
	@Override
	public void releaseBitmaps()	{
		if (cachedBitmap!=null)	{
			cachedBitmap.recycle();
			// Nulled so a later layoutBoard does not recycle the same bitmap a second time.
			cachedBitmap = null;
		}
		super.releaseBitmaps();
	}
}
