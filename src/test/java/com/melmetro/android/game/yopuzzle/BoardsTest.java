/*
 * Drives the real activity under Robolectric from the select page to a solved board. start picks a
 * game type and mode, presses Start and feeds the bundled album through the web view's JavaScript
 * bridge; ready then waits until the game view reaches state 1 and its piece mover has finished.
 * Each solve test encodes the board's cells as a small int array and plans the shortest move list
 * by breadth-first search over a Rule that copies that game's move. It replays the list as touches
 * on PuzzleGameView, and done checks state 2, the shadow SoundPool's played sounds and the
 * level-done panel. Private fields are read by name through reflection.
 */
package com.melmetro.android.game.yopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melmetro.android.game.yopuzzle.animation.PiecesTray;
import com.melmetro.android.game.yopuzzle.board.PuzzleView;
import com.melmetro.android.game.yopuzzle.effect.TileMover;
import com.melmetro.android.game.yopuzzle.panel.GameSelectPanel;
import com.melmetro.android.game.yopuzzle.util.DeviceUtil;
import com.melmetro.android.game.yopuzzleKidsTurn.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each game type started from the select page and the album portal (kid mode, level 1: 2x2), solved by
 * touches sent to PuzzleGameView, then the solve seen by the game view (state, sounds, level-done panel);
 * then the level flow, the challenge countdown and the in-game menu.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardsTest {
    ActivityController<YoPuzzle> ctl;
    YoPuzzle act;
    PuzzleGameView pgv;
    /**
     * view, board and level are refreshed by ready, because a new level, a restart or a resume
     * gives the view a new board.
     */
    PuzzleView view;
    Board board;
    int level;

    static Object get(Object o, String name) {
        // Walks up the class chain because a field may be declared in a superclass; if no class
        // has the name, the test fails with that name.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (ReflectiveOperationException e) {
            }
        throw new AssertionError(name);
    }

    static void idle() {
        // Runs the tasks already posted to the main looper without moving its clock; the countdown
        // tests move the clock with ShadowLooper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    int state() {
        // The tests read state 1 as playing, 2 as solved, 3 as lost and 5 as the in-game menu
        // shown.
        return (Integer) get(pgv, "viewState");
    }

    PuzzleGame game() {
        return (PuzzleGame) get(pgv, "puzzleData");
    }

    /** Picks the type in the gallery and the mode (0 challenge, 1 kid), Start, then the bundled album. */
    void start(int type, int mode) throws Exception {
        AppSettings s = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        // Set before the activity is built: the tray stays off so pieces start on the board, and
        // sound on so plays are recorded.
        s.setBoolean("showPiecesTray", false);
        s.setBoolean("soundEnabled", true);
        ctl = Robolectric.buildActivity(YoPuzzle.class).setup();
        act = ctl.get();
        Gallery g = act.findViewById(R.id.game_gallery);
        g.setSelection(indexOf(type));
        act.findViewById(mode == 0 ? R.id.RbChallengeMode : R.id.RbKidMode).performClick();
        act.findViewById(R.id.BtnStartPlay).performClick();
        idle();
        WebView web = act.findViewById(R.id.web_view);
        ((GameJsBridge) shadowOf(web).getJavascriptInterface("bridge")).selected_album("-1", "bundled", 56);
        idle();
        pgv = (PuzzleGameView) get(act, "gameView");
        ready();
        assertEquals(type, game().game);
        assertTrue(played(R.raw.sound_start));
        // Cleared so later played checks see only the sounds of the test's own moves.
        pool().clearPlayed();
    }

    static int indexOf(int type) {
        int i = 0;
        while (GameSelectPanel.gameTypeIds[i] != type)
            i++;
        return i;
    }

    /** Waits for the picture and the fly-in, until the board takes touches. */
    void ready() throws InterruptedException {
        // Up to 500 rounds of 20 ms; the sleep between idles lets work that is not on the main
        // looper move on.
        for (int i = 0; i < 500; i++) {
            idle();
            // The child is read again on every round because a new level may put a new view in
            // place.
            view = (PuzzleView) pgv.getChildAt(0);
            if (state() == 1 && ((TileMover) get(view, "pieceMover")).isFinished())
                break;
            Thread.sleep(20);
        }
        assertEquals(1, state());
        board = (Board) get(view, "board");
        // Kept so that done can check the level moved on by exactly one.
        level = game().currentLevel;
    }

    org.robolectric.shadows.ShadowSoundPool pool() {
        return shadowOf((SoundPool) get(SoundManager.getInstance(act), "soundPool"));
    }

    boolean played(int res) {
        return pool().wasResourcePlayed(res);
    }

    void touch(int action, float x, float y) {
        // Down time, event time and meta state are all 0; idle after each event runs whatever the
        // view posted before the next touch.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        pgv.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    void tap(float[] p) {
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(MotionEvent.ACTION_UP, p[0], p[1]);
    }

    void drag(float[] p, float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(MotionEvent.ACTION_MOVE, p[0] + dx, p[1] + dy);
        touch(MotionEvent.ACTION_UP, p[0] + dx, p[1] + dy);
    }

    /** Centre of the piece now in cell i (row-major). */
    float[] mid(int i) {
        // Cell i is row i / columns and column i % columns; with 3 columns cell 4 is (1,1).
        PuzzlePiece p = board.grid[i / board.columns][i % board.columns];
        return new float[] {p.x + p.width / 2f, p.y + p.height / 2f};
    }

    /** For each cell the home index of the piece in it. */
    int[] cells() {
        int[] s = new int[board.rows * board.columns];
        for (int i = 0; i < s.length; i++) {
            PuzzlePiece p = board.grid[i / board.columns][i % board.columns];
            // The home index of the piece in the cell; a solved board gives 0, 1, ... n-1, which
            // is range(n).
            s[i] = p.row * board.columns + p.column;
        }
        return s;
    }

    static int[] range(int n) {
        int[] s = new int[n];
        for (int i = 0; i < n; i++)
            s[i] = i;
        return s;
    }

    static int[] swap(int[] s, int a, int b) {
        int t = s[a];
        s[a] = s[b];
        s[b] = t;
        return s;
    }

    interface Rule {
        /**
         * plan always passes a clone, so a rule may change the array in place and return it.
         */
        int[] apply(int[] s, int move); // null: move not allowed
    }

    /** Shortest list of moves from start to goal (breadth first). */
    static List<Integer> plan(int[] start, int[] goal, int moves, Rule rule) {
        // States are keyed by Arrays.toString because int[] equality is by identity; each key maps
        // to the moves that first reached it.
        Map<String, List<Integer>> paths = new HashMap<>();
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        paths.put(Arrays.toString(start), new ArrayList<Integer>());
        queue.add(start);
        while (!queue.isEmpty()) {
            int[] s = queue.poll();
            List<Integer> path = paths.get(Arrays.toString(s));
            // The goal is checked when a state is taken from the queue; being breadth first, the
            // first path found is the shortest.
            if (Arrays.equals(s, goal))
                return path;
            for (int m = 0; m < moves; m++) {
                int[] t = rule.apply(s.clone(), m);
                // A state seen before is skipped, so the first and shortest path to it is kept.
                if (t != null && !paths.containsKey(Arrays.toString(t))) {
                    List<Integer> p = new ArrayList<>(path);
                    p.add(m);
                    paths.put(Arrays.toString(t), p);
                    queue.add(t);
                }
            }
        }
        // Reached only when every state that can be reached has been tried without meeting the
        // goal.
        throw new AssertionError("no way from " + Arrays.toString(start));
    }

    boolean adjacent(int a, int b) {
        int c = board.columns;
        // Manhattan distance 1: with 3 columns, cells 2 and 3 are in rows 0 and 1 and columns 2
        // and 0, a distance of 3, so not adjacent.
        return Math.abs(a / c - b / c) + Math.abs(a % c - b % c) == 1;
    }

    /** The solve reached the game view: win sound, the board's own sound, and a tap shows the level-done panel. */
    void done(int sound) {
        assertEquals(2, state());
        assertTrue(played(R.raw.sound_win));
        assertTrue(played(sound));
        // A tap near the top-left corner, after the solve, brings up the level-done panel.
        tap(new float[] {1, 1});
        View panel = panel();
        PuzzleGame g = game();
        assertTrue(g.lastScore > 0);
        assertEquals(act.getString(R.string.text_score) + g.lastScore + "\n" + act.getString(R.string.text_total)
                + g.totalScore, ((TextView) panel.findViewById(R.id.TextDoneMsg)).getText().toString());
        assertEquals(level + 1, g.currentLevel);
    }

    View panel() {
        // The flipper holds the overlay panels; the one shown is its current view.
        ViewFlipper f = (ViewFlipper) get(pgv, "contentFlipper");
        assertTrue(f.isShown());
        return f.getCurrentView();
    }

    void click(View panel, int id) {
        panel.findViewById(id).performClick();
        idle();
    }

    /** Puts every piece home by swapping any two cells: drag and drop, or tap then tap. */
    void swapAny(boolean dragAndDrop) {
        final int n = board.rows * board.columns;
        // Move m encodes two cells as m / n and m % n; only the first below the second is allowed,
        // so each pair is tried once (n 4, m 7 swaps cells 1 and 3).
        for (int m : plan(cells(), range(n), n * n, new Rule() {
            public int[] apply(int[] s, int m) {
                return m / n < m % n ? swap(s, m / n, m % n) : null;
            }
        })) {
            float[] a = mid(m / n), b = mid(m % n);
            if (dragAndDrop) {
                // A drop: down on one cell and up on the other with no move event in between.
                touch(MotionEvent.ACTION_DOWN, a[0], a[1]);
                touch(MotionEvent.ACTION_UP, b[0], b[1]);
            } else {
                tap(a);
                tap(b);
            }
        }
    }

    /** Any two pieces swap: dropped from one cell onto another. */
    @Test
    public void scrambleSolvedByDragAndDrop() throws Exception {
        start(3, 1);
        swapAny(true);
        done(R.raw.sound_swap);
    }

    /** Only neighbours swap, tap then tap; a diagonal pick is refused with the wrong sound. */
    @Test
    public void swapSolvedByTappingNeighbours() throws Exception {
        start(4, 1);
        int[] before = cells();
        // In a 2x2 board cells 0 and 3 are diagonal, so the pair is refused, the cells stay as
        // they were and no move counts.
        tap(mid(0));
        tap(mid(3));
        assertTrue(played(R.raw.sound_wrong));
        assertTrue(Arrays.equals(before, cells()));
        assertEquals(0, view.getMoves());
        final int n = board.rows * board.columns;
        List<Integer> moves = plan(before, range(n), n * n, new Rule() {
            public int[] apply(int[] s, int m) {
                return m / n < m % n && adjacent(m / n, m % n) ? swap(s, m / n, m % n) : null;
            }
        });
        for (int m : moves) {
            tap(mid(m / n));
            tap(mid(m % n));
        }
        // Each planned swap counts as exactly one move.
        assertEquals(moves.size(), view.getMoves());
        done(R.raw.sound_swap);
    }

    /** A tile next to the hidden corner tile slides into the gap; the gap tile shows again when solved. */
    @Test
    public void gapSolvedBySlidingTiles() throws Exception {
        start(2, 1);
        int gap = -1;
        for (PuzzlePiece p : board.pieces)
            if (!p.visible)
                gap = p.row * board.columns + p.column;
        assertTrue(gap > 0);
        final int g = gap;
        final int n = board.rows * board.columns;
        for (int m : plan(cells(), range(n), n, new Rule() {
            public int[] apply(int[] s, int m) {
                // A move is the cell tapped; it is allowed only next to the cell that holds the
                // gap piece, whose content it then trades.
                for (int i = 0; i < n; i++)
                    if (s[i] == g && adjacent(i, m))
                        return swap(s, i, m);
                return null;
            }
        }))
            tap(mid(m));
        for (PuzzlePiece p : board.pieces)
            assertTrue(p.visible);
        done(R.raw.sound_move);
    }

    /** Lights out: a tap turns a piece and its four neighbours; solved when all are on. */
    @Test
    public void toggleSolvedWhenAllOn() throws Exception {
        start(5, 1);
        final int n = board.rows * board.columns;
        int[] lights = new int[n];
        for (int i = 0; i < n; i++)
            lights[i] = board.grid[i / board.columns][i % board.columns].visible ? 1 : 0;
        int[] on = new int[n];
        Arrays.fill(on, 1);
        for (int m : plan(lights, on, n, new Rule() {
            public int[] apply(int[] s, int m) {
                for (int i = 0; i < n; i++)
                    if (i == m || adjacent(i, m))
                        s[i] ^= 1;
                return s;
            }
        })) {
            PuzzlePiece p = board.grid[m / board.columns][m % board.columns];
            // The tap goes to the cell's centre via offset plus half the cell size, since the
            // drawn piece may be larger than its cell.
            tap(new float[] {p.x + p.offsetX + p.gridX / 2f, p.y + p.offsetY + p.gridY / 2f});
        }
        done(R.raw.sound_move);
    }

    /** Irregular tiles swap with their sizes, tap then tap. */
    @Test
    public void shuffleSolvedByTappingPairs() throws Exception {
        start(7, 1);
        swapAny(false);
        for (PuzzlePiece p : board.pieces)
            assertEquals(p.gridX, p.width);
        done(R.raw.sound_swap);
    }

    /** A row or column dragged past half a tile turns by one cell, wrapping at the edge. */
    @Test
    public void wrapSolvedByDraggingLines() throws Exception {
        start(8, 1);
        final int rows = board.rows, cols = board.columns;
        tap(mid(0)); // no line turns: no move
        assertEquals(0, view.getMoves());
        // Move m turns line m / 2, with rows first and then columns; even moves take each cell
        // from the next one, so a row b c becomes c followed by b with a at the end... e.g. a, b,
        // c becomes b, c, a.
        for (int m : plan(cells(), range(rows * cols), 2 * (rows + cols), new Rule() {
            public int[] apply(int[] s, int m) {
                int[] t = s.clone();
                int line = m / 2, step = m % 2 == 0 ? 1 : -1;
                for (int k = 0; k < (line < rows ? cols : rows); k++) {
                    if (line < rows)
                        s[line * cols + k] = t[line * cols + Math.floorMod(k + step, cols)];
                    else
                        s[k * cols + line - rows] = t[Math.floorMod(k + step, rows) * cols + line - rows];
                }
                return s;
            }
        })) {
            int line = m / 2;
            // 0.6 of a tile is past the half that a turn needs; an even move drags toward lower
            // cells, matching the rule's shift.
            float d = m % 2 == 0 ? -0.6f : 0.6f;
            PuzzlePiece p = line < rows ? board.grid[line][0] : board.grid[0][line - rows];
            float[] c = line < rows ? mid(line * cols) : mid(line - rows);
            // Rows are dragged along x and columns along y, starting at the line's first cell.
            drag(c, line < rows ? d * p.width : 0, line < rows ? 0 : d * p.height);
        }
        done(R.raw.sound_move);
    }

    /** Each piece dragged onto its outlined slot is placed; the last one finishes. */
    @Test
    public void slideSolvedByDroppingPiecesInSlots() throws Exception {
        start(1, 1);
        // Levels 1 and 2 are 2x2 in kid mode, so after two solves level 3 is 2x3.
        for (int n = 1; n <= 2; n++) {
            dropInSlots();
            done(R.raw.sound_join);
            click(panel(), R.id.BtnNextLevel);
            ready();
        }
        // a 2x3 level left and come back to: its saved pieces are put back as they were
        assertEquals(2, board.rows);
        assertEquals(3, board.columns);
        // The saved pieces as JSON text, compared after pause and resume rebuild the board.
        String pieces = view.toJson().getJSONArray("Pieces").toString();
        ctl.pause().resume();
        ready();
        assertEquals(pieces, view.toJson().getJSONArray("Pieces").toString());
        dropInSlots();
        done(R.raw.sound_join);
    }

    void dropInSlots() {
        // A slot's screen position is its anchor minus the piece's offset plus the view's offset;
        // each drag moves the piece by that position minus where it is.
        int ox = (Integer) get(view, "offsetX"), oy = (Integer) get(view, "offsetY");
        // From the end of the list down, so the piece dragged is the topmost one at its own
        // centre.
        for (int i = board.pieces.size() - 1; i >= 0; i--) {
            PuzzlePiece p = board.pieces.get(i);
            assertTrue(p.visible);
            drag(new float[] {p.x + p.width / 2f, p.y + p.height / 2f}, p.anchorX - p.offsetX + ox - p.x,
                    p.anchorY - p.offsetY + oy - p.y);
            assertTrue(!p.visible);
        }
    }

    static List<PuzzlePiece> group(PuzzlePiece root) {
        List<PuzzlePiece> l = new ArrayList<>();
        l.add(root);
        if (root.children != null)
            l.addAll(root.children);
        return l;
    }

    /** The top group is dragged to fit a piece next to it (by home cell) and joins it; one group left finishes. */
    @Test
    public void dragJigsawSolvedByJoiningPieces() throws Exception {
        start(6, 1);
        // The last root in the list is taken as the top group, with at most 10 joins tried.
        for (int i = 0; i < 10 && board.pieces.size() > 1; i++) {
            PuzzlePiece g = board.pieces.get(board.pieces.size() - 1), t = null;
            // Any other root with a piece whose home is next to one of g's pieces is a target; the
            // last one found is used.
            for (PuzzlePiece r : board.pieces.subList(0, board.pieces.size() - 1))
                for (PuzzlePiece p : group(r))
                    for (PuzzlePiece q : group(g))
                        if (Math.abs(p.row - q.row) + Math.abs(p.column - q.column) == 1)
                            t = r;
            // Moves g so that x + offsetX - anchorX is the same for g and t, which puts every
            // piece of both groups at the same place relative to home, an exact fit.
            drag(new float[] {g.x + g.width / 2f, g.y + g.height / 2f}, t.x + t.offsetX - t.anchorX - g.x - g.offsetX + g.anchorX,
                    t.y + t.offsetY - t.anchorY - g.y - g.offsetY + g.anchorY);
            // The dragged root stays the root and t becomes its child.
            assertEquals(g, t.parent);
        }
        assertEquals(1, board.pieces.size());
        assertEquals(board.rows * board.columns - 1, board.pieces.get(0).childCount());
        done(R.raw.sound_join);
    }

    /** Leaving the game, coming back and leaving again with the pieces tray shown: the released board's clock must stop (it crashed the app). */
    @Test
    public void trayBoardSurvivesPauseAndResume() throws Exception {
        start(6, 1);
        // Set before the pause, so the board rebuilt on resume uses the tray.
        AppSettings.getInstance(act).setShowPiecesTray(true);
        final Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Catches exceptions on other threads, which would not reach the test otherwise.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                crash[0] = e;
            }
        });
        try {
            ctl.pause().resume();
            ready();
            ctl.pause();
            // 200 ms of real time for a timer thread still running to fire.
            Thread.sleep(200);
            assertEquals(null, crash[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
            AppSettings.getInstance(act).setShowPiecesTray(false);
        }
    }

    /** Kid mode has no countdown; a solved level scores, and Next loads the next level with its table grid. */
    @Test
    public void levelDoneScoresAndNextLoadsTheNextGrid() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // half an hour off: the clock still starts at 00:00
        start(3, 1);
        PuzzleGame g = game();
        assertEquals(0, g.levelTime);
        String startTime = act.getString(R.string.text_time) + "00:00 ";
        assertTrue(info(), info().contains(startTime)); // shown from the board's first second
        // Ten minutes of main-looper time pass; with no limit in kid mode the board is still
        // playing.
        ShadowLooper.idleMainLooper(600, TimeUnit.SECONDS);
        assertEquals(1, state());
        int total = 0;
        for (int n = 1; n <= 2; n++) {
            assertEquals(n, g.currentLevel);
            assertEquals(2, board.rows);
            assertEquals(2, board.columns);
            swapAny(true);
            done(R.raw.sound_swap);
            total += g.lastScore;
            assertEquals(total, g.totalScore);
            click(panel(), R.id.BtnNextLevel);
            ready();
        }
        assertEquals(3, g.currentLevel);
        assertEquals(2, board.rows);
        assertEquals(3, board.columns);
        assertEquals(0, view.getMoves());
        assertTrue(info(), info().contains(startTime)); // not the last level's 10:00
        TimeZone.setDefault(zone);
    }

    String info() {
        return (String) get(view, "infoText");
    }

    /** Challenge mode: the countdown ends in the lose panel, and Retry plays the level again with 5% more time. */
    @Test
    public void challengeTimeoutShowsLosePanelAndRetryGivesMoreTime() throws Exception {
        start(4, 0);
        PuzzleGame g = game();
        int limit = g.levelTime;
        assertEquals(3, board.rows);
        assertTrue(limit > 0);
        // One second short of the limit the board still plays; the last second ends it in state 3.
        ShadowLooper.idleMainLooper(limit - 1, TimeUnit.SECONDS);
        assertEquals(1, state());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(3, state());
        assertTrue(played(R.raw.sound_lose));
        // Taps on the lose panel's board make no move.
        tap(mid(0));
        assertEquals(0, view.getMoves());
        click(panel(), R.id.BtnRetry);
        ready();
        // Retry adds limit / 20; with a limit of 108 that is 5, for 113.
        assertEquals(limit + limit / 20, g.levelTime);
        assertEquals(1, g.currentLevel);
        // The old limit runs out without a loss; only the added limit / 20 ends the round.
        ShadowLooper.idleMainLooper(limit, TimeUnit.SECONDS);
        assertEquals(1, state());
        ShadowLooper.idleMainLooper(limit / 20, TimeUnit.SECONDS);
        assertEquals(3, state());
        // the extra time grows with each timeout of the level, taken from the level's own limit
        click(panel(), R.id.BtnRetry);
        ready();
        // A second timeout adds limit / 10, taken from the level's limit and not from the longer
        // one; 108 gives 118.
        assertEquals(limit + limit / 10, g.levelTime);
    }

    /** A screen smaller than the 320x320 background in both directions shows the texture's centre. */
    @Test
    @Config(qualifiers = "w240dp-h300dp-mdpi")
    public void smallScreenShowsTheBackgroundCentre() throws Exception {
        start(3, 1);
        // The shadow bitmap keeps a text record of what was drawn on it.
        String drawn = shadowOf((Bitmap) get(view, "canvasBitmap")).getDescription();
        // 240x300 at mdpi against a 320x320 texture: (240 - 320) / 2 = -40 and (300 - 320) / 2 =
        // -10.
        assertTrue(drawn, drawn.contains("bg_style0 at (-40,-10)"));
    }

    /** x and y of a point on the board's menu button. */
    static float menuButton() {
        // A point 5 px inside the button's corner at 5 dp.
        return DeviceUtil.dp(5) + 5;
    }

    /** Opens the in-game menu with the board's menu button. */
    View menu() {
        tap(new float[] {menuButton(), menuButton()});
        assertEquals(5, state());
        return panel();
    }

    AlertDialog answer(int button) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(button).performClick();
        idle();
        return d;
    }

    /** The menu on a Slide board: background, preview, arrange, edge filter, settings (tray), restart, main menu. */
    @Test
    public void gameMenuActions() throws Exception {
        start(1, 1);
        PuzzleGame g = game();
        // a press on the menu button that the system cancels opens nothing later
        touch(MotionEvent.ACTION_DOWN, menuButton(), menuButton());
        // A tap at the far corner afterwards must not open the menu that the cancelled press
        // started.
        touch(MotionEvent.ACTION_CANCEL, menuButton(), menuButton());
        tap(new float[] {view.getWidth() - 2, view.getHeight() - 2});
        assertEquals(1, state());
        View menu = menu();
        assertTrue(played(R.raw.sound_click));
        // Five presses cycle the background through 1 to 4 and back to 0, with the menu still
        // shown.
        for (int i = 1; i <= 5; i++) {
            click(menu, R.id.BtnBackground);
            assertEquals(i % 5, g.background);
        }
        assertEquals(5, state());

        click(menu, R.id.BtnPreview);
        assertEquals(1, state());
        ImageView picture = (ImageView) get(pgv, "pictureImage");
        assertTrue(picture.isShown());
        // The preview shows the view's own picture bitmap; a tap on it hides it again.
        assertEquals(view.getBitmap(), ((BitmapDrawable) picture.getDrawable()).getBitmap());
        picture.performClick();
        assertTrue(!picture.isShown());

        click(menu(), R.id.BtnArrange);
        assertEquals(1, state());
        ready();
        // Arrange lays the pieces on a grid of width / columns by the height left after a 48 dp
        // band at the top and the bottom, split by rows.
        int w = view.getWidth() / board.columns, top = DeviceUtil.dp(48), h = (view.getHeight() - 2 * top) / board.rows;
        for (PuzzlePiece p : board.pieces) {
            assertEquals(0, (int) p.x % w);
            assertEquals(0, ((int) p.y - top) % h);
        }

        Button edge = menu().findViewById(R.id.BtnShowEdge);
        edge.performClick();
        idle();
        // The edge filter button turns opaque white when on and fully transparent when off.
        assertEquals(0xffffffff, ((ColorDrawable) edge.getBackground()).getColor());
        edge.performClick();
        idle();
        assertEquals(0, ((ColorDrawable) edge.getBackground()).getColor() >>> 24);

        click(menu(), R.id.BtnSort);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        for (int id : new int[] {R.id.cb_pieces_tray, R.id.cb_piece_sort, R.id.cb_piece_shadow})
            ((CheckBox) d.findViewById(id)).setChecked(true);
        answer(DialogInterface.BUTTON_POSITIVE);
        AppSettings s = AppSettings.getInstance(act);
        assertTrue(s.showPiecesTray && s.sortPieces && s.pieceShadow);
        assertEquals(1, state());
        // With the tray on, every piece is in the tray (pieceIndex 1).
        for (PuzzlePiece p : board.pieces)
            assertEquals(1, p.pieceIndex);
        // a piece drawn out of the tray follows the finger and is placed on its slot
        PiecesTray tray = (PiecesTray) get(view, "animator");
        PuzzlePiece p = ((List<?>) get(tray, "visiblePieces")).toArray(new PuzzlePiece[0])[0];
        // 20 px inside the tray's origin hits its first visible piece; moving to y 300 draws it
        // out onto the board.
        float tx = (Integer) get(tray, "originX") + 20, ty = (Integer) get(tray, "originY") + 20;
        touch(MotionEvent.ACTION_DOWN, tx, ty);
        touch(MotionEvent.ACTION_MOVE, tx, 300);
        assertEquals(0, p.pieceIndex);
        // The centre of the piece's slot on screen.
        float hx = p.anchorX - p.offsetX + (Integer) get(view, "offsetX") + p.width / 2;
        float hy = p.anchorY - p.offsetY + (Integer) get(view, "offsetY") + p.height / 2;
        touch(MotionEvent.ACTION_MOVE, hx, hy);
        touch(MotionEvent.ACTION_UP, hx, hy);
        assertTrue(!p.visible);
        s.setShowPiecesTray(false);
        s.setSortPieces(false);
        s.setPieceShadow(false);

        click(menu(), R.id.BtnRestart);
        // No keeps the same board in play.
        assertEquals(act.getString(R.string.msg_confirm_restart), shadowOf(answer(DialogInterface.BUTTON_NEGATIVE)).getMessage());
        assertEquals(1, state());
        // A piece of the old board is kept to show that the restart builds new pieces.
        PuzzlePiece old = board.pieces.get(0);
        click(menu(), R.id.BtnRestart);
        // Cleared just before confirming, so the start sound must come from the restart.
        pool().clearPlayed();
        answer(DialogInterface.BUTTON_POSITIVE);
        ready();
        assertTrue(!board.pieces.contains(old));
        assertTrue(played(R.raw.sound_start));

        click(menu(), R.id.BtnMainMenu);
        // Yes on the main-menu dialog returns to the select page with the game gallery.
        assertEquals(act.getString(R.string.dlg_return_to_main_menu), shadowOf(answer(DialogInterface.BUTTON_POSITIVE)).getMessage());
        assertTrue(act.findViewById(R.id.game_gallery).isShown());
        PuzzleGame saved = new PuzzleGame(act);
        // Loading from the game's file shows what leaving saved: level 1 and the two rows of its
        // 2x2 board.
        assertTrue(saved.load(g.filePath));
        assertEquals(1, saved.currentLevel);
        assertEquals(2, saved.pieces.length());
    }
}
