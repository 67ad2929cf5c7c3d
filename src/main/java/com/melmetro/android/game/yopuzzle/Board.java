/*
 * Holds and edits the piece layout of one board. grid answers which piece sits in a cell, pieces
 * gives the draw and hit-test order, and each piece carries both its home cell and its current
 * cell. swap is the one place that moves pieces between cells, and it keeps grid and
 * originalRow/originalColumn in step. init must run before anything else, and restorePieces,
 * isSolved and update need every grid cell filled. clear recycles the bitmaps, so the pieces
 * cannot be drawn afterwards.
 */
package com.melmetro.android.game.yopuzzle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pieces of one board. grid is indexed [row][column] by the cell a piece is in now, which the
 * piece keeps in originalRow/originalColumn; row/column stay its home cell. pieces is the draw
 * order (last drawn on top); in the free jigsaw it holds only group roots.
 */
public class Board {
    public ArrayList<PuzzlePiece> pieces;
    public PuzzlePiece[][] grid;
    public int rows;
    public int columns;

    public void init(int rows, int cols) {
        this.rows = rows;
        this.columns = cols;
        grid = new PuzzlePiece[rows][cols];
        pieces = new ArrayList<PuzzlePiece>();
    }

    /**
     * Recycles the bitmaps of every piece (through grid, since pieces may hold only group roots)
     * and drops the pieces.
     */
    public void clear() {
        // The loop is bounded by rows and columns, so a second clear finds 0 and does nothing.
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < columns; j++) {
                PuzzlePiece p = grid[i][j];
                if (p != null && p.bitmap != null)
                    p.bitmap.recycle();
                if (p != null && p.sourceBitmap != null)
                    p.sourceBitmap.recycle();
            }
        rows = 0;
        columns = 0;
        grid = null;
        pieces = null;
    }

    /**
     * Applies a layout saved by PuzzleView.toJson: puts the piece whose home is ("r","c") into
     * the saved cell, restores "v" and "d" and rebuilds the groups from "pr"/"pc". A broken save
     * stops the restore where it fails.
     */
    public void restorePieces(JSONArray saved, boolean resize) {
        // Indexed by home cell and filled before any swap, so each saved entry can find its piece
        // even though grid changes while the loop runs.
        PuzzlePiece[][] home = new PuzzlePiece[rows][columns];
        for (PuzzlePiece[] line : grid)
            for (PuzzlePiece p : line)
                home[p.row][p.column] = p;
        try {
            for (int i = 0; i < saved.length(); i++) {
                JSONArray line = saved.getJSONArray(i);
                for (int j = 0; j < line.length(); j++) {
                    JSONObject o = line.getJSONObject(j);
                    PuzzlePiece p = home[o.getInt("r")][o.getInt("c")];
                    // Moves p into cell (i, j) and moves the piece that was there into p's former
                    // cell. In a save that names each piece once, later entries never disturb
                    // cells already filled, so each cell ends with its saved piece.
                    swap(p, grid[i][j], resize);
                    p.visible = o.getInt("v") == 1;
                    p.pieceIndex = o.getInt("d");
                    if (o.has("pr")) {
                        // The parent is found by its home cell; the child leaves pieces so that
                        // the list keeps only roots.
                        home[o.getInt("pr")][o.getInt("pc")].addChild(p);
                        pieces.remove(p);
                    }
                }
            }
        } catch (JSONException | RuntimeException e) {
            // Entries applied before the failure stay applied.
            e.printStackTrace();
        }
    }

    public void bringToFront(PuzzlePiece p) {
        pieces.remove(p);
        pieces.add(p);
    }

    public void sendToBack(PuzzlePiece p) {
        // Only inserts at the front; p must already be out of pieces, or it will be listed twice.
        pieces.add(0, p);
    }

    /** Stable reorder: groups first, single pieces after them, so singles are drawn on top. */
    public void sortPieces() {
        ArrayList<PuzzlePiece> singles = new ArrayList<PuzzlePiece>();
        for (PuzzlePiece p : pieces)
            if (!p.hasChildren())
                singles.add(p);
        pieces.removeAll(singles);
        pieces.addAll(singles);
    }

    /** The "edge pieces only" filter: true if p, or any piece of its group, has a home on the border. */
    public boolean isVisibleInPreview(PuzzlePiece p) {
        // Recurses, so children of children count too.
        for (int i = 0; i < p.childCount(); i++)
            if (isVisibleInPreview(p.getChild(i)))
                return true;
        return p.row == 0 || p.row == rows - 1 || p.column == 0 || p.column == columns - 1;
    }

    /**
     * Returns the topmost root with the given pieceIndex (skipping invisible ones if visibleOnly)
     * whose own or a child's rectangle contains the point, or null.
     */
    public PuzzlePiece pickPiece(float x, float y, boolean visibleOnly, int pieceIndex) {
        // Walks from the end of the draw order, so the piece drawn on top wins.
        for (int i = pieces.size() - 1; i >= 0; i--) {
            PuzzlePiece p = pieces.get(i);
            if (p.pieceIndex != pieceIndex || (visibleOnly && !p.visible))
                continue;
            // index childCount stands for the root itself
            for (int j = p.childCount(); j >= 0; j--) {
                PuzzlePiece q = (j == p.childCount()) ? p : p.getChild(j);
                // Left and top edges are inside and right and bottom edges are not, so two
                // touching rectangles never both claim a point.
                if (x >= q.x && y >= q.y && x < q.x + q.width && y < q.y + q.height)
                    return p;
            }
        }
        return null;
    }

    /**
     * Joins every other root on the board that has a home neighbour of sel's group lying within
     * dist of its place to sel. Returns sel if anything was joined, otherwise null.
     */
    public PuzzlePiece trySnap(PuzzlePiece sel, int dist) {
        boolean joined = false;
        // Walks backwards, so removing index i does not shift the entries still to visit.
        for (int i = pieces.size() - 1; i >= 0; i--) {
            PuzzlePiece g = pieces.get(i);
            // Roots with any other pieceIndex are never joined.
            if (g != sel && g.pieceIndex == 0 && fits(sel, g, dist)) {
                pieces.remove(i);
                sel.addChild(g);
                joined = true;
            }
        }
        return joined ? sel : null;
    }

    // true if a piece of group a and a piece of group b are home neighbours with the same
    // rotation and lie within dist of where layoutChild would put them
    private static boolean fits(PuzzlePiece a, PuzzlePiece b, int dist) {
        for (int i = a.childCount(); i >= 0; i--) {
            PuzzlePiece p = (i == a.childCount()) ? a : a.getChild(i);
            for (int j = b.childCount(); j >= 0; j--) {
                PuzzlePiece q = (j == b.childCount()) ? b : b.getChild(j);
                // The first test means home cells one step apart, like (2,3) and (2,4). The other
                // two compare the real gap between the pieces with the gap between their anchors.
                // If p has anchorX 0 and q has anchorX 100, q's x + offsetX must lie 100 ± dist to
                // the right of p's.
                if (Math.abs(p.row - q.row) + Math.abs(p.column - q.column) == 1 && p.rotation == q.rotation
                        && Math.abs(q.x + q.offsetX - p.x - p.offsetX - (q.anchorX - p.anchorX)) <= dist
                        && Math.abs(q.y + q.offsetY - p.y - p.offsetY - (q.anchorY - p.anchorY)) <= dist)
                    return true;
            }
        }
        return false;
    }

    public boolean isAllConnected() {
        // A single root means every piece belongs to one group.
        return pieces.size() == 1;
    }

    /**
     * p is in board coordinates. If it is upright and within tolerance of its home spot, it is
     * moved exactly there and its cell's piece is returned; otherwise null.
     */
    public PuzzlePiece findSlot(PuzzlePiece p, int tolerance) {
        // Example: anchorX 120 and offsetX 20 give homeX 100. With tolerance 10, an x of 105 snaps
        // to 100 and an x of 115 does not.
        float homeX = p.anchorX - p.offsetX;
        float homeY = p.anchorY - p.offsetY;
        if (p.rotation != 0 || Math.abs(p.x - homeX) > tolerance || Math.abs(p.y - homeY) > tolerance)
            return null;
        p.x = homeX;
        p.y = homeY;
        // This is the piece now occupying p's home cell, which is p itself only when p is already
        // in place.
        return grid[p.row][p.column];
    }

    /** True when no piece is left visible, i.e. every piece has been placed. */
    public boolean isComplete() {
        // Only roots in pieces are checked; their children are not looked at.
        for (PuzzlePiece p : pieces)
            if (p.visible)
                return false;
        return true;
    }

    /** True when every piece is in its home cell. */
    public boolean isSolved() {
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < columns; j++)
                if (grid[i][j].row != i || grid[i][j].column != j)
                    return false;
        return true;
    }

    /** The piece, visible or not, whose grid cell contains the point, or null. */
    public PuzzlePiece pieceAt(float x, float y) {
        for (PuzzlePiece p : pieces) {
            // Uses the cell size gridX/gridY rather than width/height, so only the cell area
            // counts, not the full piece rectangle.
            float left = p.x + p.offsetX;
            float top = p.y + p.offsetY;
            if (x >= left && y >= top && x < left + p.gridX && y < top + p.gridY)
                return p;
        }
        return null;
    }

    /**
     * Exchanges the cells of a and b: position, current cell (originalRow/originalColumn) and grid
     * entry, and with resize also the size. The home cell (row/column) never changes.
     */
    public void swap(PuzzlePiece a, PuzzlePiece b, boolean resize) {
        float x = a.x;
        float y = a.y;
        a.x = b.x;
        a.y = b.y;
        b.x = x;
        b.y = y;
        int row = a.originalRow;
        int column = a.originalColumn;
        a.originalRow = b.originalRow;
        a.originalColumn = b.originalColumn;
        b.originalRow = row;
        b.originalColumn = column;
        // a is written to its new cell first, then b to a's old cell, using the copies taken
        // before overwriting.
        grid[a.originalRow][a.originalColumn] = a;
        grid[row][column] = b;
        if (resize) {
            int width = a.width;
            int height = a.height;
            a.width = b.width;
            a.height = b.height;
            b.width = width;
            b.height = height;
        }
    }

    /**
     * Sets the four edge stroke flags of every piece from the grid: an edge is stroked unless the
     * cell on that side holds the piece's home neighbour, so correctly joined pieces show no seam.
     */
    public void update() {
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < columns; j++) {
                PuzzlePiece p = grid[i][j];
                p.strokeTop = seam(i, j, -1, 0);
                p.strokeRight = seam(i, j, 0, 1);
                p.strokeBottom = seam(i, j, 1, 0);
                p.strokeLeft = seam(i, j, 0, -1);
            }
    }

    private boolean seam(int i, int j, int dRow, int dColumn) {
        int r = i + dRow;
        int c = j + dColumn;
        // Compares the homes relative to each other, not their absolute values. For the seam
        // between (0,0) and (0,1) to be hidden, grid[0][1]'s home must be one column right of
        // grid[0][0]'s home, so two correct neighbours join visually even while both are out of
        // place. Edges on the board frame are always stroked.
        return r < 0 || c < 0 || r >= rows || c >= columns
                || grid[r][c].row != grid[i][j].row + dRow || grid[r][c].column != grid[i][j].column + dColumn;
    }
}
