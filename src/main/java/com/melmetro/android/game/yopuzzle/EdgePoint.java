/*
 * A bare data node with no logic; edges match only if the code that builds the corner grid places
 * one shared instance at each node.
 */
package com.melmetro.android.game.yopuzzle;

/**
 * One node of the (rows + 1) x (columns + 1) corner grid. Neighbouring pieces share the same
 * instance, so both sides of an edge read the same bulge values.
 */
public class EdgePoint {
    // node position in logic-image pixels
    public int x;
    public int y;
    // Bulge side (+1 or -1) of the vertical edge down to (row + 1, column) and of the horizontal
    // edge across to (row, column + 1). 0 keeps the edge straight, as on the board frame.
    public int signX;
    /**
     * signX and signY default to 0, so a node that is never set keeps both of its edges straight.
     */
    public int signY;
    // Secondary offset (the neck width of some edge types) of the horizontal and vertical edge.
    public float normalX = 1.0f;
    public float normalY = 1.0f;
}
