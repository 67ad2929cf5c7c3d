package com.melmetro.android.game.yopuzzle.panel;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.view.View;

import com.melmetro.android.game.yopuzzle.FeatureGate;
import com.melmetro.android.game.yopuzzle.PuzzleCutter;
import com.melmetro.android.game.yopuzzle.PuzzlePiece;

import java.util.ArrayList;

public class PathView extends View {
	private ArrayList<PuzzlePiece> shapes;
	
	/**
	 * -1 means unsized. The constructor always replaces it with a square side.
	 */
	private int viewWidth = -1;
	private int viewHeight = -1;
	private int phase = 0;
	private int rows = FeatureGate.DEFAULT_GRID_SIZE;
	private int columns = FeatureGate.DEFAULT_GRID_SIZE;
	private int depth = 0;
	
	private final Path path = new Path();
	private final Paint paint = new Paint();
	
	protected PuzzleCutter shapeRenderer = new PuzzleCutter();

    public PathView(Context context) {
		super(context);
		
		if(viewWidth == -1 || viewHeight == -1) {
			DisplayMetrics display = this.getResources().getDisplayMetrics();
			Configuration cfg = this.getResources().getConfiguration();
			// The side is 30% of the screen width in landscape and 50% in portrait, e.g. 1080 px
			// wide in portrait gives 540x540.
			float ratio = (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) ? 0.3f : 0.5f;
			viewWidth = (int) (ratio * display.widthPixels);
			viewHeight = viewWidth;
		}
	}
	
	/**
	 * If the path has already been built, it is only drawn, not recalculated.
	 * @param canvas - the canvas to draw on
	 * @param paint - paint tool
	 * @param shapes - shapes array to draw
	 * @param phase - puzzle phase number
	 */
	private void drawShapes(Canvas canvas, Paint paint, ArrayList<PuzzlePiece> shapes, int phase) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setAntiAlias(true);
		paint.setColor(0xCCFFFFFF);
		
		//If path isn't initialized, create the path now
		if(path.isEmpty()) {
			int count = shapes.size();
			for(int i = 0; i < count; ++i) {
				PuzzlePiece s = shapes.get(i);

				path.moveTo(s.topAnchor.x, s.topAnchor.y);
				// Traces each piece top, left, bottom, right and back to top. Top and left take
				// negated tabs, bottom and right take them as stored.
				shapeRenderer.buildEdgePath(path, phase, s.topAnchor.x, s.topAnchor.y, s.leftAnchor.x, s.leftAnchor.y,
						-s.topAnchor.signY, s.topAnchor.normalX, s.gridX);
				shapeRenderer.buildEdgePath(path, phase, s.leftAnchor.x, s.leftAnchor.y, s.bottomAnchor.x, s.bottomAnchor.y,
						-s.leftAnchor.signX, s.leftAnchor.normalY, s.gridY);
				shapeRenderer.buildEdgePath(path, phase, s.bottomAnchor.x, s.bottomAnchor.y, s.rightAnchor.x, s.rightAnchor.y,
						s.rightAnchor.signY, s.rightAnchor.normalX, s.gridX);
				shapeRenderer.buildEdgePath(path, phase, s.rightAnchor.x, s.rightAnchor.y, s.topAnchor.x, s.topAnchor.y,
						s.topAnchor.signX, s.topAnchor.normalY, s.gridY);
				path.close();
			}
		}
		
		canvas.drawPath(path, paint);
	}
	
	/**
	 * Set the puzzle grid, phase and depth, and rebuild the pieces.
	 * @param rows - number of rows
	 * @param cols - number of columns
	 * @param phase - puzzle phase
	 * @param depth - puzzle depth
	 */
	public void setGrid(int rows, int cols, int phase, int depth) {
		// The first argument becomes the row count and the second the column count, in that order
		// for createPieces().
		this.rows = rows;
		columns = cols;
		this.phase = phase;
		this.depth = depth;
		
		shapes = shapeRenderer.createPieces(viewWidth, viewHeight, 
				this.rows, columns, null, phase, depth);
		//reset the path so it is rebuilt on the next draw
		path.reset();
		this.postInvalidate();
	}

    @Override
    public void onDraw(final Canvas canvas) {
    	// setGrid() must have run before the first draw, since shapes is null until then.
    	drawShapes(canvas, paint, shapes, phase);
    }
    
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view always measures to the fixed square computed in the constructor, ignoring the
		// parent's specs.
		setMeasuredDimension(viewWidth, viewHeight);
	}
}
