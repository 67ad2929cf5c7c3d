/*
 * Holds one constant that YoPuzzle uses for the initial path preview grid.
 */
package com.melmetro.android.game.yopuzzle;

public class FeatureGate {
    /** Initial rows and columns of the shape preview, used until setGrid is called. */
    public static final int DEFAULT_GRID_SIZE = 4;
}
