/*
 * Models one puzzle piece that can also be the root of a joined group, with its grid cell, screen
 * position, bitmap and four edge anchors. addChild puts the joined piece and all of its own
 * children directly under this root. updateBounds then places each child from its anchor relative
 * to the root's anchor and recomputes the group extent in minX, minY, groupWidth and groupHeight.
 * rotate turns position and bitmap about a pivot, and rotateGroup uses the group centre as that
 * pivot so joined pieces stay aligned.
 */
package com.melmetro.android.game.yopuzzle;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PuzzlePiece {

    /**
     * originalRow and originalColumn keep the starting cell, while row and column may be changed
     * later.
     */
    public PuzzlePiece(int row, int col) {
        this.row = row;
        this.column = col;
        this.originalRow = row;
        this.originalColumn = col;
    }

    /**
     * Extent of the whole group, set by updateBounds(true); rotateGroup takes its centre from
     * these together with minX and minY.
     */
    public float groupWidth;
    public float groupHeight;
    public ArrayList<PuzzlePiece> children = null;
    /**
     * Used only by rotate, to map anchor and bounds coordinates for 90, 180 and 270 degrees.
     */
    public int boardWidth;
    public int boardHeight;
    public int row;
    public int column;
    public int originalRow;
    public int originalColumn;
    public PuzzlePiece parent;

    // The piece's location in the container
    public float x;
    public float y;
    // the anchor position relative to the piece's top-left corner
    public float offsetX;
    public float offsetY;

    public float minX;
    public float minY;
    public int width;
    public int height;

    public Bitmap bitmap;
    /**
     * Unrotated image; rotate always rebuilds bitmap from this with the full target angle, so
     * repeated turns don't compound.
     */
    public Bitmap sourceBitmap;
    public EdgePoint topAnchor;
    public EdgePoint leftAnchor;
    public EdgePoint bottomAnchor;
    public EdgePoint rightAnchor;
    /**
     * Piece rectangle in unrotated board coordinates; rotate derives width, height and offsets
     * from it.
     */
    public Rect bounds;
    public boolean strokeLeft;
    public int gridX;
    public int gridY;
    /**
     * Anchor in rotated board coordinates; layoutChild places a child by the difference between
     * its anchor and the root's.
     */
    public float anchorX;
    public float anchorY;
    public boolean strokeRight;
    public boolean strokeBottom;
    public boolean strokeTop;
    public int rotation = 0;
    public boolean visible = true;
    public int pieceIndex;

    // positions the child relative to this piece by their anchors
    private void layoutChild(PuzzlePiece child) {
        // Both branches equal posX + (child.anchorX - this.anchorX) - child.offsetX. For example,
        // x 100, offsetX 10 and anchorX 50 on this piece, with child anchorX 80 and offsetX 5,
        // give child.x = 110 + 30 - 5 = 135.
        float posX = this.x + this.offsetX;
        float posY = this.y + this.offsetY;

        if (this.anchorX > child.anchorX)
            child.x = posX - (this.anchorX - child.anchorX) - child.offsetX;
        else
            child.x = posX + (child.anchorX - this.anchorX) - child.offsetX;

        if (this.anchorY > child.anchorY)
            child.y = posY - (this.anchorY - child.anchorY) - child.offsetY;
        else
            child.y = posY + (child.anchorY - this.anchorY) - child.offsetY;
    }

    // export basic info
    public JSONObject toJson() {
        // pr and pc appear only for a piece with a parent; a JSONException makes the result null.
        JSONObject rc = new JSONObject();
        try {
            rc.put("r", row);
            rc.put("c", column);
            rc.put("v", (visible) ? 1 : 0);
            rc.put("ro", rotation);
            rc.put("d", pieceIndex);
            if (parent != null) {
                rc.put("pr" , parent.row);
                rc.put("pc", parent.column);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            rc = null;
        }
        return rc;
    }

    // To rotate a child, we must specify pivot X & Y. If we rotate a single piece, do like this:
    // rotate(piece.x + piece.width / 2, piece.y + piece.height / 2, delta);
    public void rotate(float pivotX, float pivotY, int targetAngle) {
        if (bitmap == null || rotation == targetAngle) {
            return;
        }

        // rotate matrix, cw.
        double radian = 0.01745329 * (targetAngle - rotation);
        Double sinAngle = Math.sin(radian);
        Double cosAngle = Math.cos(radian);

        // first translate up for height, convert from top-left to bottom-left
        y = y + this.height;

        // Rotation of (x, y) about the pivot: with pivot (0, 0), point (10, 0) and a 90° change,
        // cos is 0 and sin is 1, so rx = 0 and ry = 10.
        float rx = (float) (pivotX + (x - pivotX) * cosAngle - (y - pivotY) * sinAngle);
        float ry = (float) (pivotY + (y - pivotY) * cosAngle + (x - pivotX) * sinAngle);
        x = rx;
        y = ry;

        // Each branch rebuilds size, anchor and offsets from the unrotated bounds. Angle 0 uses
        // the top anchor, 90 the right, 180 the bottom and 270 the left, each mapped through
        // boardWidth or boardHeight. Angles 90 and 270 swap width and height, so 100×60 bounds
        // become 60 wide and 100 high.
        if (targetAngle == 0) {
            this.width = bounds.width();
            this.height = bounds.height();
            anchorX = topAnchor.x;
            anchorY = topAnchor.y;
            offsetX = anchorX - bounds.left;
            offsetY = anchorY - bounds.top;
        }
        else if (targetAngle == 90) {
            this.width = bounds.height();
            this.height = bounds.width();
            anchorX = boardHeight - rightAnchor.y;
            anchorY = rightAnchor.x;
            offsetX = anchorX - (boardHeight - bounds.bottom);
            offsetY = anchorY - bounds.left;
        }
        else if (targetAngle == 180) {
            this.width = bounds.width();
            this.height = bounds.height();
            anchorX = boardWidth - bottomAnchor.x;
            anchorY = boardHeight - bottomAnchor.y;
            offsetX = anchorX - (boardWidth - bounds.right);
            offsetY = anchorY - (boardHeight - bounds.bottom);
        }
        else if (targetAngle == 270) {
            this.width = bounds.height();
            this.height = bounds.width();
            anchorX = leftAnchor.y;
            anchorY = boardWidth - leftAnchor.x;
            offsetX = anchorX - bounds.top;
            offsetY = anchorY - (boardWidth - bounds.right);
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(targetAngle);
        Bitmap newBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);

        // The old bitmap is recycled only after the new one is built; sourceBitmap stays
        // untouched.
        bitmap.recycle();
        bitmap = newBitmap;
        rotation = targetAngle;
    }

    // rotate whole group
    public void rotateGroup(int targetAngle) {
        // A root with children turns itself and each child about the group centre stored by the
        // last updateBounds, then re-lays the children from their new anchors and recomputes the
        // extent. A lone piece turns about its own centre.
        int count = 0;
        if (this.children != null)
            count = this.children.size();

        if (count > 0) {
            float cx = this.minX + this.groupWidth / 2;
            float cy = this.minY + this.groupHeight / 2;
            rotate(cx, cy, targetAngle);

            for (count--; count >= 0; count--) {
                this.children.get(count).rotate(cx, cy, targetAngle);
            }

            updateBounds(true);
        } else {
            rotateAroundCenter(targetAngle);
        }
    }

    public void addChild(PuzzlePiece p) {
        if (children == null) {
            children = new ArrayList<PuzzlePiece>();
        }

        // A joined group's members are re-parented directly to this root, walking its list from
        // the end, before p itself is added, so every member points at one root.
        // updateBounds(true) then places them all.
        if (p.children != null) {
            int count = p.children.size();
            if (count > 0) {
                for (count--; count >= 0; count--) {
                    PuzzlePiece child = p.children.get(count);
                    child.parent = this;
                    children.add(child);
                }
            }
        }

        p.parent = this;
        children.add(p);

        updateBounds(true);
    }

    // lays out the children and recomputes the group's top-left corner and, optionally, its size
    public void updateBounds(boolean computeGroupBounds) {
        // The extent starts as the root's own box, and each child is placed by layoutChild before
        // its position is read. With false, only minX, minY and child positions change, and
        // groupWidth and groupHeight keep their old values.
        this.minX = this.x;
        this.minY = this.y;
        float maxX = this.x + this.width;
        float maxY = this.y + this.height;

        if (children != null) {
            int count = children.size();
            for (; count > 0;) {
                PuzzlePiece p = children.get(--count);
                layoutChild(p);
                if (p.x < this.minX)
                    this.minX = p.x;
                if (p.y < this.minY)
                    this.minY = p.y;

                if (computeGroupBounds) {
                    if (p.x + p.width > maxX)
                        maxX = p.x + p.width;
                    if (p.y + p.height > maxY)
                        maxY = p.y + p.height;
                }
            }
        }

        if (computeGroupBounds) {
            this.groupWidth = maxX - this.minX;
            this.groupHeight = maxY - this.minY;
        }
    }

    public void rotateAroundCenter(int angle) {
        // width / 2 is integer division, so a 51-pixel-wide piece pivots at x + 25.
        rotate(this.x + this.width / 2, this.y + this.height / 2, angle);
    }

    public boolean hasChildren() {
        return children != null && children.size() > 0;
    }

    public int childCount() {
        return (children == null) ? 0 : children.size();
    }

    public PuzzlePiece getChild(int pos) {
        // Returns null only when no child was ever added; otherwise a bad pos throws
        // IndexOutOfBoundsException.
        return (children == null) ? null : children.get(pos);
    }
}
