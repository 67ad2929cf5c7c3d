package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

import com.melmetro.android.game.yopuzzle.AppSettings;
import com.melmetro.android.game.yopuzzle.Board;
import com.melmetro.android.game.yopuzzle.PuzzleCutter;
import com.melmetro.android.game.yopuzzle.PuzzleGame;
import com.melmetro.android.game.yopuzzle.PuzzlePiece;
import com.melmetro.android.game.yopuzzle.SoundManager;
import com.melmetro.android.game.yopuzzle.animation.ImageButton2;
import com.melmetro.android.game.yopuzzle.animation.StrokeText;
import com.melmetro.android.game.yopuzzle.effect.StarBurstEffect;
import com.melmetro.android.game.yopuzzle.effect.TileMover;
import com.melmetro.android.game.yopuzzle.util.BitmapHelper;
import com.melmetro.android.game.yopuzzle.util.DeviceUtil;
import com.melmetro.android.game.yopuzzleKidsTurn.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for the puzzle game views. Draws the background bitmap,
 * the info line (level, time, moves), the menu button and the effects,
 * and runs a timer that advances the animations every 16 ms.
 */
public abstract class PuzzleView extends View {

    /** Set when the last board layout restored saved pieces. */
    protected boolean restoredFromSave = false;

    // Debug overlay switches and the fixed shape settings used by
    // drawOverlay and layoutBoard.
    protected static boolean useFixedShape = false;
    private static boolean showEdges = true;
    private static boolean showSelection = true;
    private static boolean showBounds = true;
    private static int shapeType = 2;
    private static int distortionLevel = 0;

    /** Message types delivered to the {@link MessageListener}. */
    public static final int MSG_COMPLETED = 1;
    public static final int MSG_MENU = 2;

    public static final int MODE_IDLE = 0;
    public static final int MODE_JIGSAW = 6;

    protected int mode;

    private final String timeLabel, levelLabel, movesLabel;
    private int moveCount = 0;

    protected Path edgePath = new Path();

    private Paint paint = new Paint();

    protected PuzzleGame config;
    protected Board board;
    protected PuzzleCutter pieceFactory;

    private Rect boardRect = new Rect();

    protected int viewWidth, viewHeight;
    private boolean hasGridOverlay = false;
    private Bitmap gridOverlay = null;

    /** Chooses which pieces fly in when the board is reset. */
    public boolean alternate = false;

    public void updatePieces() {
        // In jigsaw mode the board is prepared before the pieces are gathered into boardRect.
        if (mode == MODE_JIGSAW)
            board.sortPieces();
        pieceMover.gatherTo(board.pieces, board.columns, board.rows, boardRect);
    }

    protected void incrementMoves() {
        moveCount++;
        updateInfo();
    }

    public interface MessageListener {
        void onMessage(int message);
    }

    private MessageListener listener;
    private Handler handler;

    protected int offsetX, offsetY;

    /** The source image that is cut into pieces. */
    protected Bitmap puzzleBitmap;
    private Bitmap canvasBitmap;

    /** The currently selected piece, or null. */
    protected PuzzlePiece selectedPiece;

    protected AppSettings settings;
    protected SoundManager soundManager;

    public boolean showEdgeVisible = false;

    public boolean sortVisible = false;

    private StringBuilder textBuilder;
    private String gameTime, progressText, infoText;

    /** Info line showing level, time and moves. */
    private StrokeText infoPanel;

    /** Menu button. */
    private ImageButton2 menuButton;

    /** Wall-clock time of the previous timer tick, for delta-time animation. */
    private long lastFrameTime = 0;

    /** Animation timer — fires every {@value TIMER_INTERVAL} ms. */
    private Timer timer;

    private StarBurstEffect fireworks;
    private TileMover pieceMover;

    /** Display refresh interval in milliseconds (~60 fps). */
    private static final int TIMER_INTERVAL = 16;

    /**
     * Plays the win sound and sends MSG_COMPLETED to the listener.
     */
    public void finishGame() {
        // The win sound starts before the listener is told the game is complete.
        soundManager.playWinSound();
        notifyListener(PuzzleView.MSG_COMPLETED);
    }

    /**
     * Advances animations owned by subclasses.
     * @param elapsedMs milliseconds since the last timer tick
     * @return a positive value if the view needs a redraw (0 by default)
     */
    protected int updateAnimations(long elapsedMs) { return 0; }

    /**
     * Starts the repeating timer that drives the animations.
     * Fires every {@value TIMER_INTERVAL} ms and passes the actual
     * elapsed wall-clock time to each animation.
     */
    private void startTimer() {
        timer = new Timer();
        lastFrameTime = System.currentTimeMillis();
        // TimerTask.run executes on the Timer's background thread, not the UI thread, so a redraw
        // is requested with postInvalidate rather than invalidate.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // The animations get the measured wall-clock gap rather than TIMER_INTERVAL, so a
                // late tick moves them further instead of slowing them down.
                long elapsedMs = now - lastFrameTime;

                // Advance animations and count those that need a redraw.
                int redraw = 0;
                redraw += fireworks.update(elapsedMs);
                redraw += pieceMover.update(elapsedMs);
                redraw += updateAnimations(elapsedMs);
                lastFrameTime = now;

                // Each update call returns how many redraws it needs; the view is invalidated only
                // if at least one of them asked.
                if (redraw > 0) {
                    postInvalidate();
                }
            }
        }, 0, TIMER_INTERVAL);
    }

    /**
     * Draws a background texture onto the canvas, cropped from its
     * center if larger than the view, else tiled.
     * @param resId drawable resource ID for the background texture
     */
    private void drawBackground(Canvas c, int resId) {
        Bitmap b = BitmapHelper.decodeResource(getResources(), resId, null);
        if (b != null) {
            int bw = b.getWidth();
            int bh = b.getHeight();
            // The image is drawn at the offset only when it is larger in both directions;
            // otherwise it is tiled. The last tile in a row or column may extend past the view and
            // is clipped.
            if (bw > viewWidth && bh > viewHeight) {
                // Image is larger than the view — crop from center.
                c.drawBitmap(b,
                        -(bw - viewWidth) / 2,
                        -(bh - viewHeight) / 2,
                        null);
            } else {
                // Image is smaller — tile to fill.
                for (int y = 0; y < viewHeight; y += bh) {
                    for (int x = 0; x < viewWidth; x += bw) {
                        c.drawBitmap(b, x, y, null);
                    }
                }
            }
            // The pixels are already copied into canvasBitmap, so the decoded texture is released
            // right away.
            b.recycle();
        }
    }

    /**
     * Toggles the preview of the edge pieces and returns whether it is now on.
     * Default: no preview.
     */
    public boolean togglePreview() { return false; }

    /**
     * Called when the board resets. Default: no-op.
     */
    public void onReset() {}


    public void setGameTime(String gameTime) {
        this.gameTime = gameTime;
        updateInfo();
    }

    public void setBitmap(Bitmap bitmap) {
        // The previous bitmap is recycled, so callers must not keep using it after replacing it.
        if (puzzleBitmap != null)
            puzzleBitmap.recycle();
        puzzleBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return puzzleBitmap;
    }

    public int getMoves() {
        return moveCount;
    }

    protected ColorFilter getShadowColorFilter() {
        // SRC_IN keeps only the source's alpha shape and fills it with translucent black, which
        // gives a piece-shaped shadow.
        return new PorterDuffColorFilter(0x70000000, PorterDuff.Mode.SRC_IN);
    }

    public void setGameContext(PuzzleGame config) {
        soundManager = SoundManager.getInstance(this.getContext());
        this.config = config;
    }

    public void setProgress(int currentCount, int totalCount) {
        progressText = String.format("%d/%d", currentCount, totalCount);
        updateInfo();
    }

    private void updateInfo() {
        // The builder is reused so repeated updates do not allocate a new one each time.
        textBuilder.delete(0, textBuilder.length());
        textBuilder.append(levelLabel);
        textBuilder.append(progressText);
        textBuilder.append(' ');
        textBuilder.append(timeLabel);
        textBuilder.append(gameTime);
        textBuilder.append(' ');
        textBuilder.append(movesLabel);
        textBuilder.append(moveCount);

        infoText = textBuilder.toString();
        infoPanel.setText(infoText);
        // The first argument of align is false in landscape and true in portrait; the other
        // arguments are the same in both.
        if (DeviceUtil.isLandscape()) {
            infoPanel.align(false, false, viewWidth, viewHeight);
        } else {
            infoPanel.align(true, false, viewWidth, viewHeight);
        }
        // postInvalidate lets this run from any thread, including the timer thread.
        postInvalidate();
    }

    public void setMessageListener(MessageListener listener) {
        this.listener = listener;
    }

    /**
     * Base constructor: sets up the info line, the board and piece cutter,
     * the menu button, the labels, the effects, and starts the animation timer.
     */
    public PuzzleView(Context context, Handler handler) {
        super(context);
        setFocusable(false);
        Resources res = context.getResources();
        this.handler = handler;

        settings = AppSettings.getInstance(context);

        infoPanel = new StrokeText();
        infoPanel.setStyle(
                DeviceUtil.dp(18),
                0xc0ffffff,
                DeviceUtil.dp(2),
                0x60000000,
                DeviceUtil.dp(6));

        board = new Board();
        pieceFactory = new PuzzleCutter();
        mode = MODE_IDLE;

        Bitmap menuIcon = BitmapFactory.decodeResource(
                res, R.drawable.btn_menu);
        int menuOffset = DeviceUtil.dp(5);
        menuButton = new ImageButton2(menuIcon, menuOffset, menuOffset);
        menuButton.setListener(new ImageButton2.ClickListener() {
            @Override
            public void onClick() {
                notifyListener(MSG_MENU);
            }
        });
        timeLabel = res.getString(R.string.text_time);
        levelLabel = res.getString(R.string.text_level);
        movesLabel = res.getString(R.string.text_moves);
        textBuilder = new StringBuilder();
        fireworks = new StarBurstEffect(
                DeviceUtil.screenWidth, DeviceUtil.screenHeight, DeviceUtil.density);
        pieceMover = new TileMover();

        // Keep this last: the timer task reads fireworks and pieceMover on its own thread, so
        // starting it before they are created could reach null fields.
        startTimer();
    }

    public void notifyListener(int message) {
        if (listener != null) {
            listener.onMessage(message);
        }
    }

    @Override
    public void onSizeChanged(int w, int h,
                              int oldWidth, int oldHeight) {
        viewWidth = w;
        viewHeight = h;

        int top = DeviceUtil.dp(48);
        // The board area leaves a 48 dp band at the top and an equal band at the bottom.
        boardRect.set(0, top, w, h - top);

        if (canvasBitmap != null
                && (canvasBitmap.getWidth() != viewWidth
                || canvasBitmap.getHeight() != viewHeight)) {
            canvasBitmap.recycle();
            canvasBitmap = null;
        }

        if (canvasBitmap == null) {
            canvasBitmap = Bitmap.createBitmap(
                    viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            // Requires setGameContext to have run before the view is first sized, since
            // config.background is read here. Runs only for a new bitmap, so a resize to the same
            // size keeps the painted background.
            setBackgroundStyle(config.background);
        }
    }

    /**
     * Draws the current view into a bitmap scaled to 20% and saves it as PNG.
     * @param absPath location to save the puzzle screenshot
     * @return 0 if succeeded, otherwise a negative value
     */
    public int saveScreenshot(String absPath) {
        int w = getWidth();
        int h = getHeight();

        // Returns -1 before anything is allocated when the view has not been laid out yet.
        if (w < 1 || h < 1) {
            return -1;
        }

        final Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);   // screenshot
        if (shot == null) {
            return -2;
        }

        // draw the current view into the screenshot bitmap
        Canvas canvas = new Canvas(shot);
        this.draw(canvas);

        // resize the screenshot bitmap
        Bitmap thumb = Bitmap.createScaledBitmap(shot, (int) (w * 0.2f), (int) (h * 0.2f), true);
        shot.recycle();
        if (thumb == null) {
            return -3;
        }

        // write the screenshot in a file
        FileOutputStream out;
        try {
            out = new FileOutputStream(absPath);
            // PNG is lossless, so the quality value has no effect on the output.
            thumb.compress(Bitmap.CompressFormat.PNG, 90, out);   // compression format, quality[0-100], stream
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            thumb.recycle();
            return -4;
        }

        thumb.recycle();

        return 0;
    }

    /**
     * Redraws the background bitmap with the given style and, if enabled,
     * the grid overlay and piece edges.
     * @param style background style ID 0-4; other values use 0
     */
    public void setBackgroundStyle(int style) {
        // Any value outside 0 to 4, including negative ones, falls back to style 0.
        if (style < 0 || style >= 5)
            style = 0;

        // Needs canvasBitmap to exist, so this only works once onSizeChanged has created it.
        Canvas c = new Canvas(canvasBitmap);
        // Background drawables have consecutive resource ids.
        drawBackground(c, R.drawable.bg_style0 + style);

        if (hasGridOverlay) {
            Paint paint = new Paint();
            // Shifts by the same offsets layoutBoard uses to centre the puzzle, so the overlay and
            // edges line up with the pieces.
            c.translate(offsetX, offsetY);
            if (gridOverlay != null) {
                // Alpha 128 draws the overlay at about 50% opacity; it goes back to 255 before the
                // edges are stroked.
                paint.setAlpha(128);
                c.drawBitmap(gridOverlay, 0, 0, paint);
                paint.setAlpha(255);
            }
            drawEdges(c, paint, board.pieces);
        }
        postInvalidate();
    }

    /**
     * Restarts or clears the fireworks effect.
     *
     * @param on true to restart; false to clear.
     */
    public void setFireworksRunning(boolean on) {
        if (on) {
            fireworks.restart();
        } else {
            fireworks.clear();
        }
    }

    public void setMenuVisible(boolean visible) {
        menuButton.setEnabled(visible);
        postInvalidate();
    }

    /**
     * Clears the board and releases the puzzle and background bitmaps.
     */
    public void releaseBitmaps() {
        board.clear();
        if (puzzleBitmap != null) {
            puzzleBitmap.recycle();
            puzzleBitmap = null;
        }
        if (canvasBitmap != null) {
            canvasBitmap.recycle();
            canvasBitmap = null;
        }
    }

    /**
     * Draws the game mode's own content.
     * @param canvas The canvas to draw on
     */
    abstract void drawContent(Canvas canvas);

    public void resetBoard() {
        // The move count resets here, but the info line shows the new value only when updateInfo
        // next runs.
        moveCount = 0;

        layoutBoard(viewWidth, viewHeight);

        // alternate selects flyInVisible; otherwise flyInAll animates every piece onto the board.
        if (alternate) {
            pieceMover.flyInVisible(board.pieces, board.columns, board.rows, boardRect);
        } else {
            pieceMover.flyInAll(board.pieces, board.columns, board.rows, boardRect);
        }

        soundManager.playStartSound();
    }

    public boolean handleTouch(int action, float x, float y) {
        // Touches are swallowed while pieces are moving; otherwise the
        // menu button gets them.
        return !pieceMover.isFinished()
                || menuButton.onTouch(action, x, y);
    }

    /**
     * Adds the outline of every piece to the cached edge path and strokes it.
     * @param canvas canvas to draw on
     * @param paint paint to stroke with
     * @param boardPieces all pieces
     */
    protected void drawEdges(Canvas canvas, Paint paint, ArrayList<PuzzlePiece> boardPieces) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DeviceUtil.dp(2));
        paint.setAntiAlias(true);
        paint.setColor(0xccffffff);
        // The edge path is built once and reset when the board is laid out again.
        if (edgePath.isEmpty()) {
            int total = boardPieces.size();
            int style = config.shape;
            for (int idx = 0; idx < total; idx++) {
                PuzzlePiece piece = boardPieces.get(idx);
                edgePath.moveTo(piece.topAnchor.x, piece.topAnchor.y);
                // Each outline runs top, right, bottom, then left. The top and right edges pass
                // the negated depth and the bottom and left edges pass the plain value, because
                // two neighbouring pieces walk their shared edge in opposite directions.
                pieceFactory.buildEdgePath(edgePath, style,
                        piece.topAnchor.x, piece.topAnchor.y, piece.leftAnchor.x, piece.leftAnchor.y, -piece.topAnchor.signY, piece.topAnchor.normalX,
                        piece.gridX);
                pieceFactory.buildEdgePath(edgePath, style,
                        piece.leftAnchor.x, piece.leftAnchor.y, piece.bottomAnchor.x, piece.bottomAnchor.y, -piece.leftAnchor.signX, piece.leftAnchor.normalY,
                        piece.gridY);
                pieceFactory.buildEdgePath(edgePath, style,
                        piece.bottomAnchor.x, piece.bottomAnchor.y, piece.rightAnchor.x, piece.rightAnchor.y, piece.rightAnchor.signY, piece.rightAnchor.normalX,
                        piece.gridX);
                pieceFactory.buildEdgePath(edgePath, style,
                        piece.rightAnchor.x, piece.rightAnchor.y, piece.topAnchor.x, piece.topAnchor.y, piece.topAnchor.signX, piece.topAnchor.normalY,
                        piece.gridY);
                edgePath.close();
            }
        }
        canvas.drawPath(edgePath, paint);
        // Leaves the caller's paint with no mask filter after stroking.
        paint.setMaskFilter(null);
    }

    /**
     * Debug overlay: piece edges, piece bounds, the selected piece's
     * rectangles and anchor point, and the shape and distortion values.
     * @param canvas canvas to draw on
     * @param paint paint to draw with
     * @param boardPieces all pieces
     */
    protected void drawOverlay(Canvas canvas, Paint paint, ArrayList<PuzzlePiece> boardPieces) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(false);

        int total = boardPieces.size();
        int i;

        if (showEdges) {
            paint.setColor(Color.WHITE);
            drawEdges(canvas, paint, boardPieces);
        }
        if (showBounds) {
            paint.setColor(Color.BLUE);
            for (i = 0; i < total; i++)
                canvas.drawRect(boardPieces.get(i).bounds, paint);
        }
        if (selectedPiece != null && showSelection) {
            paint.setColor(Color.GREEN);
            canvas.drawRect(selectedPiece.x, selectedPiece.y, selectedPiece.x + selectedPiece.width, selectedPiece.y + selectedPiece.height, paint);

            paint.setColor(Color.CYAN);
            canvas.drawRect(selectedPiece.minX, selectedPiece.minY, selectedPiece.minX + selectedPiece.groupWidth, selectedPiece.minY + selectedPiece.groupHeight, paint);

            paint.setColor(Color.RED);
            paint.setStrokeWidth(2);
            canvas.drawPoint(selectedPiece.x + selectedPiece.offsetX, selectedPiece.y + selectedPiece.offsetY, paint);
        }

        paint.setTextSize(16);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText("shape:" + shapeType + " distortion:" + distortionLevel, 0, 16, paint);
    }

    /**
     * Stops the animation timer.
     */
    public void stopTimer() {
        // A cancelled Timer cannot be scheduled again, which is why resumeTimer builds a new one
        // through startTimer.
        timer.cancel();
        timer.purge();
    }

    /**
     * Starts the animation timer again. A timer still running (a new board starts its own) is
     * cancelled first, so it does not tick on after the board is released.
     */
    public void resumeTimer() {
        timer.cancel();
        startTimer();
    }

    /**
     * Returns the puzzle settings and the pieces of the board as JSON.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("Shape", pieceFactory.style);
            object.put("Style", config.style);
            object.put("Rows", config.rows);
            object.put("Cols", config.cols);
            object.put("Distortion", config.distortion);
            object.put("Rotation", config.rotation);
            object.put("Cut", config.cut);
            JSONArray rowArray = new JSONArray();
            // Rows are the outer array and columns the inner one, matching the
            // board.grid[row][col] indexing.
            for (int row = 0; row < board.rows; row++) {
                JSONArray colArray = new JSONArray();
                for (int col = 0; col < board.columns; col++) {
                    if (row < board.rows && col < board.columns) {
                        colArray.put(board.grid[row][col].toJson());
                    }
                }
                rowArray.put(colArray);
            }
            object.put("Pieces", rowArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Cuts the puzzle bitmap into pieces for the configured grid, centers
     * the puzzle in the view, restores saved pieces if there are any, and
     * rotates every piece randomly if rotation is enabled.
     */
    public void layoutBoard(int vw, int vh) {
        selectedPiece = null;
        // Force the cached edge path to rebuild against the new
        // board geometry (see drawEdges).
        edgePath.reset();

        // Requires setBitmap and setGameContext to have run first; both puzzleBitmap and config
        // are read without a null check.
        int pw = puzzleBitmap.getWidth();
        int ph = puzzleBitmap.getHeight();

        int rows = config.rows;
        int cols = config.cols;

        board.clear();
        board.init(rows, cols);
        if (useFixedShape) {
            board.pieces = pieceFactory.createBitmapPieces(puzzleBitmap, rows, cols, board.grid, shapeType, config.style, distortionLevel);
        } else {
            board.pieces = pieceFactory.createBitmapPieces(puzzleBitmap, rows, cols, board.grid, config.shape, config.style, config.distortion);
        }
        // Center the puzzle bitmap in the view.
        offsetX = (vw - pw) / 2;
        offsetY = (vh - ph) / 2;

        restoredFromSave = false;
        if (config.pieces != null) {
            board.restorePieces(config.pieces, false);
            // Saved pieces are used once; clearing them means the next layout cuts a fresh board.
            config.pieces = null;
            restoredFromSave = true;
        }

        // Rotation runs after the restore, so restored pieces are turned as well. Every piece gets
        // 90, 180 or 270 degrees, never 0, so none starts upright.
        if (config.rotation == 1) {
            for (PuzzlePiece piece : board.pieces) {
                switch (new Random().nextInt(3)) {
                    case 0:
                        piece.rotateGroup(90);
                        break;
                    case 1:
                        piece.rotateGroup(180);
                        break;
                    case 2:
                        piece.rotateGroup(270);
                        break;
                    default:
                        break;
                }

                // The piece is rendered again after it is turned, so its bitmap matches the new
                // orientation.
                pieceFactory.renderPieceWithLinks(piece, config.style);
            }
        }
    }

    /**
     * Draws the given bitmap at 50% opacity and the piece edges over the background.
     */
    protected void setDrawGrid(Bitmap gridOverlay) {
        hasGridOverlay = true;
        // The background is repainted straight away, so this needs the view to have been sized
        // already.
        this.gridOverlay = gridOverlay;
        setBackgroundStyle(config.background);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Skipped when releaseBitmaps has cleared the background bitmap.
        if (canvasBitmap != null)
            canvas.drawBitmap(canvasBitmap, 0,0, null);

        drawContent(canvas);

        // Draw other sprites.
        infoPanel.draw(canvas);
        menuButton.draw(canvas);
        fireworks.draw(canvas);
    }
}
