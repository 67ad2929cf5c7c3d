/*
 * Checks the board model and the level logic under Robolectric, which supplies Bitmap and an
 * application context. The board helper builds a solved grid of 10 px cells with every piece at
 * its home. Each Board test then moves pieces by hand and asserts what swap, update, the hit test,
 * snapping, picking, slot finding and restore produce. The last two tests build PuzzleGame through
 * init and startLevel with a fixed bundled album and custom settings. They then read back the
 * grid, the time limit, the tile size, the shape sequence and the scores.
 */
package com.melmetro.android.game.yopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the boards rest on: Board's cell and free-piece rules, the save restore, PuzzleGame's levels and score. */
@RunWith(RobolectricTestRunner.class)
public class BoardRulesTest {

    /** A solved board of square cells of 10 px, each piece at its home. */
    static Board board(int rows, int cols) {
        Board b = new Board();
        // init sizes the grid before the loop fills it; each piece goes both into its cell and
        // into the pieces list, so it is drawn and hit-tested as the same object.
        b.init(rows, cols);
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++) {
                PuzzlePiece p = new PuzzlePiece(i, j);
                // x equals anchorX, so every piece starts at home; column 2 sits at x 20 and row 1
                // at y 10.
                p.x = p.anchorX = j * 10;
                p.y = p.anchorY = i * 10;
                // Cell size and drawn size are equal and offsetX/offsetY stay 0, so a cell
                // rectangle and a drawn rectangle are the same until a test changes one of them.
                p.width = p.height = p.gridX = p.gridY = 10;
                // A 1x1 bitmap gives clear something to recycle.
                p.bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                b.grid[i][j] = p;
                b.pieces.add(p);
            }
        return b;
    }

    @Test
    public void cellRulesSwapSolveSeamsAndHitTest() {
        Board b = board(2, 3);
        assertTrue(b.isSolved());
        PuzzlePiece a = b.grid[0][0], c = b.grid[1][2];
        // c gets width 7 first to show the difference between the two swaps: with false the size
        // stays with the piece, while the later swap with true trades sizes.
        c.width = 7;
        b.swap(a, c, false);
        assertSame(c, b.grid[0][0]);
        assertSame(a, b.grid[1][2]);
        // After the swap, originalRow/originalColumn and x,y follow the cell a now fills, which is
        // (1,2) at (20,10), while row/column keep its home (0,0).
        assertEquals(1, a.originalRow);
        assertEquals(2, a.originalColumn);
        assertEquals(0, a.row);
        assertEquals(0, a.column);
        assertEquals(20, a.x, 0);
        assertEquals(10, a.y, 0);
        assertEquals(7, c.width);
        assertFalse(b.isSolved());
        // update sets a stroke on each side that borders the board edge or a neighbour that does
        // not fit; c, alone out of place at (0,0), gets all four.
        b.update();
        assertTrue(c.strokeTop && c.strokeRight && c.strokeBottom && c.strokeLeft);
        PuzzlePiece mid = b.grid[0][1];
        // mid sits home at (0,1): top is the board edge and left borders the misplaced c, while
        // its right and lower neighbours are at home.
        assertTrue(mid.strokeTop && mid.strokeLeft);
        assertFalse(mid.strokeRight || mid.strokeBottom);
        b.swap(c, a, true);
        assertTrue(b.isSolved());
        assertEquals(10, c.width);
        assertEquals(7, a.width);
        b.update();
        // Once solved, only the outer board edge keeps a stroke.
        assertFalse(mid.strokeRight || mid.strokeLeft || mid.strokeBottom);
        assertTrue(mid.strokeTop);

        // the hit test goes by cell (anchor offset plus grid size), invisible pieces included
        mid.visible = false;
        // x 15, y 5 falls in cell (0,1), which spans x 10 to 20.
        assertSame(mid, b.pieceAt(15, 5));
        PuzzlePiece tab = b.grid[1][1];
        // tab's drawn area is widened to 7..23 with offsetX 3, while its cell stays 10..20 via x +
        // offsetX.
        tab.x -= 3;
        tab.offsetX = 3;
        tab.width = 16;
        b.pieces.remove(tab);
        b.sendToBack(tab);
        // x 8 lies inside tab's drawn area but in cell (1,0), and the cell wins; x 10 is the first
        // column of tab's own cell.
        assertSame(b.grid[1][0], b.pieceAt(8, 15));
        assertSame(tab, b.pieceAt(10, 15));
        // x 30 is just past three columns of 10 px, and -1 is before the first.
        assertNull(b.pieceAt(30, 5));
        assertNull(b.pieceAt(-1, 5));

        b.clear();
        // clear recycles the bitmaps, tab's included, and leaves pieces null.
        assertTrue(a.bitmap.isRecycled() && tab.bitmap.isRecycled());
        assertNull(b.pieces);
    }

    @Test
    public void freePieceRulesPickSnapSlotAndFilters() {
        Board b = board(3, 3);
        PuzzlePiece a = b.grid[0][0], r = b.grid[0][1], d = b.grid[1][0], far = b.grid[2][2], centre = b.grid[1][1];
        for (PuzzlePiece p : b.pieces) {
            // Pieces spread 100 px apart by home index and move down 50, so at the start none
            // touch and none sits on its slot.
            p.x += 100 * (p.row * 3 + p.column);
            p.y += 50;
        }
        // the right neighbour 3 px off joins at 5 px; the survivor is the dragged root, the other laid out exactly
        r.x = a.x + 13;
        r.y = a.y + 2;
        assertNull(b.trySnap(a, 2));
        assertSame(a, b.trySnap(a, 5));
        assertSame(a, r.parent);
        assertFalse(b.pieces.contains(r));
        assertEquals(a.x + 10, r.x, 0);
        assertEquals(a.y, r.y, 0);
        // the lower neighbour is within reach but turned, or in the tray: no join; a diagonal one never joins
        d.x = a.x;
        d.y = a.y + 10;
        d.rotation = 90;
        // centre would fit exactly below r but has pieceIndex 1; diagonal sits where (1,2) would
        // fit relative to a, yet none of its neighbours is in the group.
        centre.x = a.x + 10;
        centre.y = a.y + 10;
        centre.pieceIndex = 1;
        PuzzlePiece diagonal = b.grid[1][2];
        diagonal.x = a.x + 20;
        diagonal.y = a.y + 10;
        assertNull(b.trySnap(a, 5));
        // a group joins every root that fits any of its pieces
        diagonal.x = 999;
        d.rotation = 0;
        centre.pieceIndex = 0;
        // With tolerance 0, d fits a and centre fits r, so both join in one call; with r that
        // makes 3 children.
        assertSame(a, b.trySnap(a, 0));
        assertEquals(3, a.childCount());
        assertFalse(b.isAllConnected());

        // picking: topmost root first, a child's rectangle picks its root, tray and placed pieces are skipped
        assertSame(a, b.pickPiece(centre.x + 1, centre.y + 1, true, 0));
        b.bringToFront(far);
        far.x = a.x;
        far.y = a.y;
        assertSame(far, b.pickPiece(a.x + 1, a.y + 1, true, 0));
        // With the third argument true a hidden piece is skipped and a is found under it; with
        // false far is returned.
        far.visible = false;
        assertSame(a, b.pickPiece(a.x + 1, a.y + 1, true, 0));
        assertSame(far, b.pickPiece(a.x + 1, a.y + 1, false, 0));
        far.pieceIndex = 1;
        // The last argument picks which pieceIndex may be picked, so a piece with pieceIndex 1 is
        // found only with 1.
        assertSame(far, b.pickPiece(a.x + 1, a.y + 1, false, 1));
        assertNull(b.pickPiece(-5, -5, false, 0));

        // groups before single pieces, order otherwise kept
        b.sortPieces();
        assertSame(a, b.pieces.get(0));
        assertSame(far, b.pieces.get(b.pieces.size() - 1));
        // edge filter: the centre piece alone is not an edge piece, its group is
        PuzzlePiece lone = board(3, 3).grid[1][1];
        assertFalse(b.isVisibleInPreview(lone));
        assertTrue(b.isVisibleInPreview(a));

        // slots: within tolerance and upright snaps home; Slide completes when nothing is left to place
        PuzzlePiece s = b.grid[2][0];
        // s's slot is its anchor (0,20); an offset of 4 on each axis is within tolerance 4, and x
        // 5 is not.
        s.x = 4;
        s.y = 20 - 4;
        assertSame(s, b.findSlot(s, 4));
        assertEquals(0, s.x, 0);
        assertEquals(20, s.y, 0);
        s.x = 5;
        assertNull(b.findSlot(s, 4));
        s.x = 0;
        s.rotation = 270;
        assertNull(b.findSlot(s, 4));
        assertFalse(b.isComplete());
        for (PuzzlePiece p : b.pieces)
            p.visible = false;
        assertTrue(b.isComplete());
    }

    @Test
    public void restorePiecesRebuildsCellsLightsTrayAndGroups() throws Exception {
        Board saved = board(2, 2);
        // Two swaps scramble three cells; then one cell is hidden, one is put in the tray, and one
        // piece is made the child of another.
        saved.swap(saved.grid[0][0], saved.grid[1][1], false);
        saved.swap(saved.grid[0][0], saved.grid[0][1], false);
        saved.grid[1][0].visible = false;
        saved.grid[0][1].pieceIndex = 1;
        saved.grid[1][1].addChild(saved.grid[1][0]);
        // The save is an array of rows, each row an array of the toJson of the piece in each cell.
        JSONArray json = new JSONArray();
        for (PuzzlePiece[] line : saved.grid) {
            JSONArray row = new JSONArray();
            for (PuzzlePiece p : line)
                row.put(p.toJson());
            json.put(row);
        }

        Board b = board(2, 2);
        // The target board starts solved, so each cell in it must be rebuilt from the save.
        b.restorePieces(json, true);
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 2; j++) {
                PuzzlePiece p = b.grid[i][j], q = saved.grid[i][j];
                assertEquals(q.row * 2 + q.column, p.row * 2 + p.column);
                assertEquals(i, p.originalRow);
                if (p.parent == null)
                    assertEquals(j * 10, p.x, 0);
                assertEquals(q.visible, p.visible);
                assertEquals(q.pieceIndex, p.pieceIndex);
            }
        // 3, not 4: the child piece leaves the pieces list when its group is restored.
        assertEquals(3, b.pieces.size());
        assertSame(b.grid[1][1], b.grid[1][0].parent);

        // a broken save stops where it fails and does not throw
        Board c = board(2, 2);
        // The first cell's entry keeps only r and c; with false nothing throws, the first cell
        // takes the home row 1, and no group is rebuilt, so all 4 pieces stay roots.
        json.getJSONArray(0).put(0, new JSONObject().put("r", 1).put("c", 1));
        c.restorePieces(json, false);
        assertEquals(1, c.grid[0][0].row);
        assertEquals(4, c.pieces.size());
    }

    static PuzzleGame level(int game, int mode, int level, int count) {
        PuzzleGame g = new PuzzleGame(RuntimeEnvironment.getApplication());
        g.init(game, mode, 0, new AlbumInfo("-1", "bundled", count, 0, null), new CustomSettings(game, 2, 4, 5, -1, 1, 3, 2));
        // levelCount and currentLevel are set after init, so startLevel builds the level asked
        // for.
        g.levelCount = count;
        g.currentLevel = level;
        g.startLevel();
        return g;
    }

    static String grid(PuzzleGame g) {
        // Rows and columns as one string, so one assertion checks both.
        return g.rows + "x" + g.cols;
    }

    @Test
    public void levelTablesByGameAndMode() {
        // kid mode: 2x2 for the first two levels, 2x3 for the next two, then by progress; no time limit
        for (int game = 1; game <= 8; game++) {
            assertEquals("2x2", grid(level(game, 1, 2, 56)));
            assertEquals("2x3", grid(level(game, 1, 4, 56)));
            assertEquals("3x3", grid(level(game, 1, 5, 56)));
            assertEquals(0, level(game, 1, 5, 56).levelTime);
        }
        assertEquals("5x5", grid(level(3, 1, 56, 56)));
        assertEquals("4x4", grid(level(5, 1, 56, 56)));
        // challenge mode: 3x3 at the start, 8x8 (jigsaw: turned pieces) at the end, 3x4 past 5%
        assertEquals("3x3", grid(level(4, 0, 1, 56)));
        assertEquals(108, level(4, 0, 1, 56).levelTime);
        assertEquals(183, level(2, 0, 1, 56).levelTime);
        // Level 3 is past 5% of 56 levels (2.8), so the grid grows to 3x4.
        assertEquals("3x4", grid(level(2, 0, 3, 56)));
        assertEquals("8x8", grid(level(8, 0, 56, 56)));
        PuzzleGame last = level(6, 0, 56, 56);
        assertEquals("8x8", grid(last));
        assertEquals(1, last.rotation);
        assertEquals("6x6", grid(level(5, 0, 56, 56)));
        assertEquals(24, level(6, 0, 1, 56).tileSize);
        assertEquals(32, level(1, 1, 1, 56).tileSize);
        // an album with no count falls to the largest grid
        assertEquals("8x8", grid(level(3, 0, 1, 0)));
        // custom: the chosen grid and style; a negative shape picks one of the 40 cuts
        PuzzleGame custom = level(1, 2, 1, 56);
        assertEquals("4x5", grid(custom));
        assertEquals(3, custom.style);
        assertEquals(1, custom.rotation);
        assertEquals(2, custom.distortion);
        assertTrue(custom.shape >= 0 && custom.shape < 40);
        assertEquals(0, custom.levelTime);
        // lights-out shapes step through the jigsaw sequence level after level, the first challenge level plain
        PuzzleGame toggle = level(5, 0, 1, 56);
        assertEquals(0, toggle.shape);
        // After shape 30 the sequence wraps back to 0.
        int[] steps = {1, 2, 3, 5, 7, 10, 15, 17, 20, 21, 30, 0, 1};
        for (int step : steps) {
            toggle.nextLevel();
            assertEquals(step, toggle.shape);
        }
    }

    @Test
    public void scoreAddsUpWithTimeAndMoves() {
        PuzzleGame g = level(4, 0, 1, 56);
        // 3x3 at factor 1.15: base 25, move part 32, time part 108; a quick solve earns the remaining time too
        g.addScore(20, 10);
        // The total, 139, goes into totalScore.
        assertEquals(15 + 25 + 11 + 88, g.lastScore);
        // a slow solve with many moves keeps the base score plus the time left
        g.addScore(100, 200);
        // 8 is what remains of the 108 second limit after 100 seconds.
        assertEquals(25 + 8, g.lastScore);
        // The two solves add up: 139 + 33 = 172 points, and 20 + 100 = 120 seconds.
        assertEquals(139 + 33, g.totalScore);
        assertEquals(120, g.totalTime);
        // kid mode has no time term
        PuzzleGame kid = level(3, 1, 1, 56);
        kid.addScore(0, 0);
        assertEquals(6 + 4, kid.lastScore);
    }
}
