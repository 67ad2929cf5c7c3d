/*
 * Turns an image into jigsaw pieces. jitterNode places a (rows + 1) by (columns + 1) grid of
 * EdgePoint nodes and gives each node its bulge signs. Each PuzzlePiece takes four of these nodes
 * as its corners, and buildEdgePath traces one shaped edge between two nodes. createBitmapPieces
 * builds the grid, and cutPieceBitmap then traces each piece's closed outline, clips that part of
 * the image into piece.sourceBitmap and calls renderPiece, which draws the image rotated into
 * piece.bitmap and strokes the edges. Shared state links the calls: curvature is written by
 * jitterNode and read by buildEdgePath, style is set by the create methods and read by
 * renderPiece, and every cut and render reuses one Canvas, Paint and Path, so a piece must be cut
 * before it is rendered.
 */
package com.melmetro.android.game.yopuzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

// Cuts a puzzle bitmap into pieces and draws the outlines of the pieces.

public class PuzzleCutter {
	// Scale of the edge bulges, set by the node placement style.
	public float curvature = 1.0f;

	// edge shape type used when rendering the piece outlines
	public int style = 0;

	/**
	 * Corner nodes of the latest grid, indexed [row][column], with one more entry than cells in
	 * each direction. Each create call replaces the array, and pieces hold references to these
	 * node objects, so neighbouring pieces read the very same node.
	 */
	private EdgePoint[][] nodes;

	/**
	 * Reused for every cut and render. cutPieceBitmap points it at piece.sourceBitmap and
	 * renderPiece points it at piece.bitmap, so each method sets its target before drawing.
	 */
	private Canvas canvas = new Canvas();
	/**
	 * Stroke settings are set again on each renderPiece call; width and color change with the
	 * outline mode.
	 */
	private Paint paint = new Paint();
	/**
	 * Scratch path rewound by both cutPieceBitmap and renderPiece. cutPieceBitmap has already
	 * applied and restored its clip before it calls renderPiece, so the rewind there loses nothing
	 * still in use.
	 */
	private Path path = new Path();
    
	/**
	 * Returns a whole number from min to max inclusive, as a double. random*(max - min + 1) lies
	 * in [0, max - min + 1), its floor runs from 0 to max - min, and adding min shifts the range.
	 * Example: min = -25 and max = 25 give floors 0 to 50, so results -25 to 25.
	 */
	private double randomInRange(float min, float max) {
		return Math.floor(Math.random() * (max - min + 1.0f)) + min;
	}

	// Initial the position of an edge point
	private void jitterNode(EdgePoint node, int row, int column, int rows, int columns,
			int gridX, int gridY, int jitterStyle) {
		// Sets one node's pixel position and bulge signs for the given placement style, and also
		// sets the shared curvature, so after a full grid the field holds that style's value.
		// Style numbers outside 0 to 8 fall back to 0. signX is only given to inner columns (0 <
		// column < columns) and signY only to inner rows. Border nodes keep whatever EdgePoint
		// starts with, and those values drive the outer edges of border pieces.
		if (jitterStyle < 0 || jitterStyle > 8)
			jitterStyle = 0;
		
		// jitter styles
		if (jitterStyle == 0) {
			// Plain grid: the node sits at (column*gridX, row*gridY), and each inner sign is +1 or
			// -1 with even odds.
			curvature = 1.0f;
			node.x = column*gridX; 
			node.y = row*gridY;
			// random bulge direction for x axis
			if (column > 0 && column < columns) {
				if (Math.random() > 0.5)
					node.signX = 1 ;
				else
					node.signX = - 1;
			}
			// random bulge direction for y axis
			if (row > 0 && row < rows) {
				if (Math.random() > 0.5)
					node.signY = 1 ;
				else
					node.signY = - 1;
			}
		} else if (jitterStyle == 1) {
			// Grid positions nudged by a small random amount, with random signs as in style 0.
			curvature = 1.0f;
			node.x = column*gridX; 
			node.y = row*gridY;
			// random the position on x axis
			if (column > 0 && column < columns) {
				// Only inner columns move, and only to the right, by less than a fifth of a cell.
				// The cast truncates, so with gridX = 100 the shift is 0 to 19 pixels, and nodes
				// in the border columns stay on the frame.
				node.x = (int)(node.x + 0.2*gridX*(Math.random())); 
				if (Math.random() > 0.5)
					node.signX = 1 ;
				else
					node.signX = - 1;
			}
			// random the position on y axis
			if (row > 0 && row < rows) {
				// Same small random shift downward for inner rows only.
				node.y = (int)(node.y + 0.2*gridY*(Math.random())); 
				if (Math.random() > 0.5)
					node.signY = 1 ;
				else
					node.signY = - 1;
			}
		} else if (jitterStyle == 2) {
			curvature = 1.0f;
			node.x = column*gridX; 
			node.y = row*gridY;
			// symmetrical for x axis
			if (column > 0 && column < columns) {
				// Checkerboard signs: signX is +1 when row + column is even and -1 when it is odd,
				// so (row 1, column 1) gives +1 and (row 1, column 2) gives -1. signY below
				// follows the same rule, so neighbouring inner nodes alternate.
				if (column%2 > 0) {
					if (row%2 > 0) {
						node.signX = 1 ;
					} else {
						node.signX = - 1;
					}
				} else {
					if (row%2 > 0) {
						node.signX = - 1;
					} else {
						node.signX = 1 ;
					}
				}
			}
			// symmetrical for y axis
			if (row > 0 && row < rows) {
				if (row%2 > 0) {
					if (column%2 > 0) {
						node.signY = 1 ;
					} else {
						node.signY = - 1;
					}
				} else {
					if (column%2 > 0) {
						node.signY = - 1;
					} else {
						node.signY = 1;
					}
				}
			}
		} else if (jitterStyle == 3) {
			// Style 2's checkerboard signs at a smaller bulge scale, after which inner columns
			// slide half a cell according to row parity.
			curvature = 0.6f;
			node.x = column*gridX; 
			node.y = row*gridY;

			// symmetrical for x axis
			if (column > 0 && column < columns) {
				if (column%2 > 0) {
					if (row%2 > 0) {
						node.signX = 1 ;
					} else {
						node.signX = - 1;
					}
				} else {
					if (row%2 > 0) {
						node.signX = - 1;
					} else {
						node.signX = 1 ;
					}
				}
			}
			// symmetrical for y axis
			if (row > 0 && row < rows) {
				if (row%2 > 0) {
					if (column%2 > 0) {
						node.signY = 1 ;
					} else {
						node.signY = - 1;
					}
				} else {
					if (column%2 > 0) {
						node.signY = - 1;
					} else {
						node.signY = 1 ;
					}
				}
			}
			// offset the position on x axis
			if (column > 0 && column < columns) {
				// Odd rows move right by gridX/2 and even rows move left, border rows included.
				// With gridX = 100, column 1 sits at x = 150 on row 1 and at x = 50 on row 2.
				if (row%2 > 0) {
					node.x = column*gridX + gridX/2; 
				} else {
					node.x = column*gridX - gridX/2; 
				}
			}
		} else if (jitterStyle == 4) {
			curvature = 0.4f;
			// Both coordinates get a random whole offset of up to half a cell either way, from
			// randomInRange. -gridX/2 uses integer division, so gridX = 51 gives offsets from -25
			// to 25. The checks further down pull border nodes back onto the frame.
			node.x = (int) (column*gridX + randomInRange(-gridX/2,gridX/2)); 
			node.y = (int) (row*gridY + randomInRange(-gridY/2,gridY/2));

			if (column > 0 && column < columns) {
				if (Math.random() > 0.5)
					node.signX = 1 ;
				else
					node.signX = - 1;
			}

			if (row > 0 && row < rows) {
				if (Math.random() > 0.5)
					node.signY = 1 ;
				else
					node.signY = - 1;
			}

			// Nodes on the left and right border return to the frame in x, and nodes on the top
			// and bottom border return in y. Frame nodes can therefore only slide along the frame,
			// and the four corners stay fixed.
			if (column == columns || column == 0) {
				node.x = column*gridX;
			}
			if (row == rows || row == 0) {
				node.y = row*gridY;
			}
		} else if (jitterStyle == 5) {
			// Random signs, then each node moves half a cell in both y and x in a checkerboard
			// pattern, with border rows and columns snapped back to the frame.
			curvature = 0.4f;
			node.x = column*gridX; 
			node.y = row*gridY;

			// random bulge direction for x axis
			if (column > 0 && column < columns) {
				if (Math.random() > 0.5)
					node.signX = 1 ;
				else
					node.signX = - 1;
			}
			// random bulge direction for y axis
			if (row > 0 && row < rows) {
				if (Math.random() > 0.5)
					node.signY = 1 ;
				else
					node.signY = - 1;
			}
			
			// offset the position on y axis
			if (column%2 > 0) {
				if (row%2 > 0) {
					node.y = row*gridY + gridY/2; 
				} else {
					node.y = row*gridY - gridY/2; 
				}
			} else {
				if (row%2 > 0) {
					node.y = row*gridY - gridY/2; 
				} else {
					node.y = row*gridY + gridY/2; 
				}
			}
			if (row == rows || row == 0) {
				node.y = row*gridY;
			}
			
			// offset the position on x axis
			if (row%2 > 0) {
				if (column%2 > 0) {
					node.x = column*gridX - gridX/2; 
				} else {
					node.x = column*gridX + gridX/2; 
				}
			} else {
				if (column%2 > 0) {
					node.x = column*gridX + gridX/2; 
				} else {
					node.x = column*gridX - gridX/2; 
				}
			}
			if (column == columns || column == 0) {
				node.x = column*gridX;
			}
			
		} else if (jitterStyle == 6) {
			// Style 2's checkerboard signs with a half-size bulge scale.
			curvature = 0.5f;
			node.x = column*gridX; 
			node.y = row*gridY;
			// symmetrical for x axis
			if (column > 0 && column < columns) {
				if (column%2 > 0) {
					if (row%2 > 0) {
						node.signX = 1 ;
					} else {
						node.signX = - 1;
					}
				} else {
					if (row%2 > 0) {
						node.signX = - 1;
					} else {
						node.signX = 1 ;
					}
				}
			}
			// symmetrical for y axis
			if (row > 0 && row < rows) {
				if (row%2 > 0) {
					if (column%2 > 0) {
						node.signY = 1 ;
					} else {
						node.signY = - 1;
					}
				} else {
					if (column%2 > 0) {
						node.signY = - 1;
					} else {
						node.signY = 1;
					}
				}
			}
			// offset the position on x axis
			if (column > 0 && column < columns) {
				if (row%2 > 0) {
					node.x = column*gridX + gridX/2; 
				} else {
					node.x = column*gridX - gridX/2; 
				}
			}
			// offset the position on x axis
			if (row%2 > 0) {
				if (column%2 > 0) {
					node.x = column*gridX + gridX/2; 
				} else {
					node.x = column*gridX - gridX/2; 
				}
			} else {
				if (column%2 > 0) {
					node.x = column*gridX - gridX/2; 
				} else {
					node.x = column*gridX + gridX/2; 
				}
			}
			if (column == columns || column == 0) {
				node.x = column*gridX;
			}
			
		} else if (jitterStyle == 7) {
			// Checkerboard signs, then odd rows move a full cell in y. Even rows stay put, because
			// row%2*gridY is zero for them.
			curvature = 0.5f;
			node.x = column*gridX; 
			node.y = row*gridY;
			// symmetrical for x axis
			if (column > 0 && column < columns) {
				if (column%2 > 0) {
					if (row%2 > 0) {
						node.signX = 1 ;
					} else {
						node.signX = - 1;
					}
				} else {
					if (row%2 > 0) {
						node.signX = - 1;
					} else {
						node.signX = 1 ;
					}
				}
			}
			// symmetrical for y axis
			if (row > 0 && row < rows) {
				if (row%2 > 0) {
					if (column%2 > 0) {
						node.signY = 1 ;
					} else {
						node.signY = - 1;
					}
				} else {
					if (column%2 > 0) {
						node.signY = - 1;
					} else {
						node.signY = 1;
					}
				}
			}
			
			// offset the position on y axis
			if (column%2 > 0) {
				// For odd rows the step is a full gridY: up when the column is odd, down when it
				// is even. Example: gridY = 80 and row 1 give y = 0 at column 1 and y = 160 at
				// column 2. Border rows are reset afterwards.
				if (row%2 > 0) {
					node.y = row*gridY - row%2*gridY; 
				} else {
					node.y = row*gridY + row%2*gridY; 
				}
			} else {
				if (row%2 > 0) {
					node.y = row*gridY + row%2*gridY; 
				} else {
					node.y = row*gridY - row%2*gridY; 
				}
			}
			if (row == rows || row == 0) {
				node.y = row*gridY;
			}
			
		} else if (jitterStyle == 8) {
			// Grid positions with style 2's signX checkerboard, but signY is inverted: -1 when row
			// + column is even and +1 when it is odd.
			curvature = 1.0f;
			node.x = column*gridX; 
			node.y = row*gridY;
			// symmetrical for x axis
			if (column > 0 && column < columns) {
				if (column%2 > 0) {
					if (row%2 > 0) {
						node.signX = 1 ;
					} else {
						node.signX = - 1;
					}
				} else {
					if (row%2 > 0) {
						node.signX = - 1;
					} else {
						node.signX = 1 ;
					}
				}
			}
			// symmetrical for y axis
			if (row > 0 && row < rows) {
				if (row%2 > 0) {
					if (column%2 > 0) {
						node.signY = -1 ;
					} else {
						node.signY = 1;
					}
				} else {
					if (column%2 > 0) {
						node.signY = 1;
					} else {
						node.signY = -1;
					}
				}
			}
		}
	}
		
	/**
	 * Builds the node grid and a row-major list of rows*columns pieces without cutting any bitmap,
	 * filling the pieces array too when one is passed. The board is trimmed to whole cells: width
	 * 1000 with 3 columns gives gridX = 333 and a board width of 999. The edge type is kept in
	 * style for later renders.
	 */
	public ArrayList<PuzzlePiece> createPieces(int width, int height, int rows, int columns, PuzzlePiece[][] pieces,
			int shape, int placement) {
		style = shape;
		// Math.floor changes nothing here, because width/columns is already integer division. That
		// division drops the remainder and throws ArithmeticException when columns is 0; the same
		// holds for rows below.
		int gridX = (int) Math.floor(width/columns);
		int gridY = (int) Math.floor(height/rows);
		
		width = gridX*columns; // still logic width
		height = gridY*rows; // still logic height

		ArrayList<PuzzlePiece> pieceList = new ArrayList<PuzzlePiece>();

		// initial nodes
        // There is one more node than cells in each direction.
        nodes = new EdgePoint[rows + 1][columns + 1];
		// Fills every node before the loop reads four nodes per piece, and leaves curvature at the
		// placement style's value.
		initNodeGrid(nodes, rows, columns, gridX, gridY, placement);
		
		for (int i=0; i < rows; i++) {
			for (int j=0; j < columns; j++) {
				PuzzlePiece piece = new PuzzlePiece(i,j);
				if (pieces != null) {
					pieces[i][j] = piece;
				}
				pieceList.add(piece);
			
				// The anchor names do not match grid sides. topAnchor is node [row][column]
				// (upper-left corner), leftAnchor is [row][column+1] (upper-right), bottomAnchor
				// is [row+1][column+1] (lower-right) and rightAnchor is [row+1][column]
				// (lower-left). Neighbours share these objects: piece (0,0)'s leftAnchor is piece
				// (0,1)'s topAnchor.
				piece.topAnchor = nodes[piece.row][piece.column];
				piece.leftAnchor = nodes[piece.row][piece.column+1];
				piece.bottomAnchor = nodes[piece.row+1][piece.column+1];
				piece.rightAnchor = nodes[piece.row+1][piece.column];
				
				// The anchor is the upper-left node's position, which jitter may have moved off
				// the cell corner. cutPieceBitmap measures offsetX and offsetY from this point.
				piece.anchorX = piece.topAnchor.x;
				piece.anchorY = piece.topAnchor.y;

				piece.gridX = gridX;
				piece.gridY = gridY;
				
				// default render information
				piece.strokeTop = true;
				piece.strokeRight = true;
				piece.strokeBottom = true;
				piece.strokeLeft = true;
				
				
				// Each piece records the trimmed board size, not the requested one.
				piece.boardWidth = width;
				piece.boardHeight = height;
			}
		}

		return pieceList;
	}
	
	// return piece list
	public ArrayList<PuzzlePiece> createBitmapPieces(Bitmap bitmap, int rows, int columns, PuzzlePiece[][] pieces,
			int shape, int outlineMode, int placement) {
		// Sets up the grid and pieces the same way as createPieces, but takes the board size from
		// the bitmap and cuts and renders each piece as it is made. The pieces array must be
		// non-null and at least rows by columns, since every slot is written. shape sets the edge
		// type, and outlineMode only changes the strokes drawn by renderPiece.
		style = shape;
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		// Example: a 1024 by 768 image in 5 columns and 4 rows gives gridX = 204 and gridY = 192.
		// The logical board is then 1020 by 768, and because cutPieceBitmap clamps to it, the last
		// 4 pixel columns are never copied.
		int gridX = (int) Math.floor(width/columns);
		int gridY = (int) Math.floor(height/rows);
		
		width = gridX*columns; // still logic width
		height = gridY*rows; // still logic height

		ArrayList<PuzzlePiece> pieceList = new ArrayList<PuzzlePiece>();

		// initial nodes
        nodes = new EdgePoint[rows + 1][columns + 1];
		initNodeGrid(nodes, rows, columns, gridX, gridY, placement);

		for (int i=0; i < rows; i++) {
			for (int j=0; j < columns; j++) {
				PuzzlePiece piece = new PuzzlePiece(i,j);
				pieces[i][j] = piece;
				pieceList.add(piece);
			
				piece.topAnchor = nodes[piece.row][piece.column];
				piece.leftAnchor = nodes[piece.row][piece.column+1];
				piece.bottomAnchor = nodes[piece.row+1][piece.column+1];
				piece.rightAnchor = nodes[piece.row+1][piece.column];
				
				piece.anchorX = piece.topAnchor.x;
				piece.anchorY = piece.topAnchor.y;

				piece.gridX = gridX;
				piece.gridY = gridY;
				
				// default render information
				piece.strokeTop = true;
				piece.strokeRight = true;
				piece.strokeBottom = true;
				piece.strokeLeft = true;

				// logic width/height
				piece.boardWidth = width;
				piece.boardHeight = height;
				
				// shape becomes the edge type, and outlineMode is passed on to renderPiece.
				cutPieceBitmap(piece, bitmap, shape, outlineMode, width, height, gridX, gridY);
			}
		}

		return pieceList;
	}

	/**
	 * Appends one edge between the two given points to path. bulgeSign picks the bulge side,
	 * neckOffset is a secondary offset some types use, and cellSize is the cell size that scales
	 * the bulge.
	 */
	public void buildEdgePath(Path path, int type,
			float topAnchorX, float topAnchorY, float bottomAnchorX,
			float bottomAnchorY, float bulgeSign, float neckOffset, float cellSize) {
		// Appends a lineTo to the start, an optional shape, then a lineTo to the end, so
		// consecutive calls chain into one outline and every type finishes exactly at the end
		// point. Shapes are built around the edge midpoint, with offsets along the edge taken from
		// dx and dy and offsets across it from mx and my times direction.
		float dx = bottomAnchorX - topAnchorX;
		float dy = bottomAnchorY - topAnchorY;
		float midx = topAnchorX + dx/2;
		float midy = topAnchorY + dy/2;
		float len = (float)Math.sqrt(dx*dx+dy*dy);
		// mx and my give a step perpendicular to the edge, along (-dy, dx), scaled to a tenth of
		// cellSize. Bulge size therefore follows the cell size, not the edge length. Example: dx
		// = 100, dy = 0 and cellSize = 100 give mx = 0 and my = 10, so 2.5*direction*my moves a
		// point 25 pixels in +y when direction is 1. A zero len yields NaN or infinity here rather
		// than an exception, and these values are only used when len > 5.
		float mx = cellSize/len * dy/10;
		float my = cellSize/len * dx/10;
		
		// curvature scales the bulge. With a sign of 1 and curvature 0.4, a type 1 tip sits
		// 2.5*0.4*10 = 10 pixels off the edge for cellSize 100, instead of 25. A zero sign makes
		// direction zero and the edge straight.
		float direction = bulgeSign*curvature;
		
		// In a chained outline the path already sits at this point, so this adds nothing. In
		// renderPiece's mode 2 the start is shifted one pixel from the moveTo point, and this line
		// bridges that gap.
		path.lineTo(topAnchorX, topAnchorY);
		// a flat or very short edge stays a straight line
		if (direction != 0.0f && len > 5) {
			if (type == 1) {
				// double curve with neck
				path.lineTo(midx-dx/10, midy-dy/10);
				path.lineTo(midx-dx/10-neckOffset*direction*mx, midy-dy/10 + neckOffset*direction*my);
				path.quadTo(midx - dx*0.2f - 2.5f*direction*mx, midy - dy*0.2f + 2.5f*direction*my, midx - 2.5f*direction*mx, midy + 2.5f*direction*my);
				path.quadTo(midx + dx*0.20f - 2.5f*direction*mx, midy + dy*0.20f + 2.5f*direction*my, midx+dx/10-neckOffset*direction*mx, midy+dy/10 + neckOffset*direction*my);
				path.lineTo(midx+dx/10, midy+dy/10);
			} else if (type == 2) {
				// double curve
				path.quadTo(midx - dx*0.25f + 1.5f*direction*mx, midy-dy*0.15f - 1.5f*direction*my, midx-dx/9, midy-dy/9);
				path.quadTo(midx - dx*0.2f - 2.5f*direction*mx, midy - dy*0.2f + 2.5f*direction*my, midx - 2.5f*direction*mx, midy + 2.5f*direction*my);
				path.quadTo(midx + dx*0.20f - 2.5f*direction*mx, midy + dy*0.20f + 2.5f*direction*my, midx+dx/9, midy + dy/9);
				path.quadTo(midx + dx*0.25f + 1.5f*direction*mx, midy+dy*0.15f - 1.5f*direction*my, bottomAnchorX, bottomAnchorY);
			} else if (type == 3) {
				// single curve
				path.lineTo(midx-dx/4, midy-dy/4);
				path.lineTo(midx - 2.5f*direction*mx, midy + 2.5f*direction*my);
				path.lineTo(midx + dx/4, midy + dy/4);
			} else if (type == 4) {
				// small neck
				if (direction>0) {
					// The tip is measured from dx and dy rather than mx and my, so its height is a
					// third of the edge length times direction and does not depend on cellSize.
					// For (0,0) to (100,0), direction 1 goes to (50,33.3) then (64.3,0). Direction
					// -1 goes to (35.7,0) then (50,-33.3).
					path.lineTo(midx - 3*direction/9*dy, midy+3*direction/9 * dx);
					path.lineTo(midx+dx/7, midy+dy/7);
				} else {
					path.lineTo(midx-dx/7, midy-dy/7);
					path.lineTo(midx - 3*direction/9*dy, midy + 3*direction/9*dx);
				}
			} else if (type == 5) {
				// triple curve
				path.quadTo(midx - dx*0.25f + 1.5f*direction*mx, midy-dy*0.25f - 1.5f*direction*my, midx-dx/30, midy-dy/30);
				path.quadTo(midx - dx*0.4f - 1.5f*direction*mx, midy-dy*0.4f + 1.5f*direction*my, midx - 2*direction*mx, midy + 2*direction*my);
				path.quadTo(midx + dx*0.4f - 1.5f*direction*mx, midy + dy*0.4f + 1.5f*direction*my, midx+dx/30, midy + dy/30);
				path.quadTo(midx + dx*0.25f + 1.5f*direction*mx, midy+dy*0.25f - 1.5f*direction*my, bottomAnchorX, bottomAnchorY);
			} else if (type == 6) {
				
				// also double curve
				if (direction>0) {
					path.quadTo(midx - dx*0.20f - 2.5f*direction*mx, midy - dy*0.20f + 2.5f*direction*my, midx - 2.5f*direction*mx, midy + 2.5f*direction*my);
					path.quadTo(midx + dx*0.20f - 2.5f*direction*mx, midy + dy*0.20f + 2.5f*direction*my, midx, midy);
                    path.quadTo(midx - dx*0.20f + 2.5f*direction*mx, midy - dy*0.20f - 2.5f*direction*my, midx + 2.5f*direction*mx, midy - 2.5f*direction*my);
                    path.quadTo(midx + dx*0.20f + 2.5f*direction*mx, midy + dy*0.20f - 2.5f*direction*my, bottomAnchorX, bottomAnchorY);
				} else {
					path.quadTo(midx - dx*0.20f + 2.5f*direction*mx, midy - dy*0.20f - 2.5f*direction*my, midx + 2.5f*direction*mx, midy - 2.5f*direction*my);
					path.quadTo(midx + dx*0.20f + 2.5f*direction*mx, midy + dy*0.20f - 2.5f*direction*my, midx, midy);
                    path.quadTo(midx - dx*0.20f - 2.5f*direction*mx, midy - dy*0.20f + 2.5f*direction*my, midx - 2.5f*direction*mx, midy + 2.5f*direction*my);
                    path.quadTo(midx + dx*0.20f - 2.5f*direction*mx, midy + dy*0.20f + 2.5f*direction*my, bottomAnchorX, bottomAnchorY);
				}
			} else if (type == 7) {
				path.lineTo(midx - dx/3, midy - dy/3);
				// Two rounded arcs joined by a flat stretch from mid - dx/10 to mid + dx/10.
				path.quadTo(midx - 0.2f*dx - 4.5f*direction*mx, midy-0.2f*dy + 4.5f*direction*my, midx - dx/10, midy-dy/10);
				path.lineTo(midx - dx/10, midy - dy/10);
				path.lineTo(midx + dx/10, midy + dy/10);
				path.quadTo(midx + dx*0.2f - 4.5f*direction*mx, midy+dy*0.2f + 4.5f*direction*my, midx + dx/3, midy+dy/3);
				path.lineTo(midx + dx/3, midy + dy/3);
			} else if (type == 8) {
				// shiftHalfGrid multiplies the perpendicular step by 1.75 times direction;
				// shiftHalfGridX and shiftHalfGridY are a fifth of the edge along each axis.
				float shiftHalfGrid = 1.75f*direction;
				float shiftHalfGridY = dy*0.2f;
				float shiftHalfGridX = dx*0.2f;
				// triple curve
				if (direction>0) {
					path.quadTo(midx - shiftHalfGridX - shiftHalfGrid*mx, midy - shiftHalfGridY + shiftHalfGrid*my, midx + shiftHalfGrid*mx, midy - shiftHalfGrid*my);
					path.quadTo(midx + shiftHalfGridX - shiftHalfGrid*mx, midy + shiftHalfGridY + shiftHalfGrid*my, midx - shiftHalfGrid*mx, midy + shiftHalfGrid*my);
					path.quadTo(midx + shiftHalfGridX - shiftHalfGrid*mx, midy + shiftHalfGridY + shiftHalfGrid*my, bottomAnchorX, bottomAnchorY);
				} else {
					path.quadTo(midx - shiftHalfGridX - shiftHalfGrid*mx, midy - shiftHalfGridY + shiftHalfGrid*my, midx - shiftHalfGrid*mx, midy + shiftHalfGrid*my);
					path.quadTo(midx - shiftHalfGridX - shiftHalfGrid*mx, midy - shiftHalfGridY + shiftHalfGrid*my, midx + shiftHalfGrid*mx, midy - shiftHalfGrid*my);
					path.quadTo(midx + shiftHalfGridX - shiftHalfGrid*mx, midy + shiftHalfGridY + shiftHalfGrid*my, bottomAnchorX, bottomAnchorY);
				}
			} else if (type == 9) { // tooth-shaped
				if (direction>0) {
					// The tip sits a third of the edge length times direction off the midpoint,
					// across the edge, so the tooth spans the whole edge: (50,33.3) for (0,0) to
					// (100,0) at direction 1.
					path.lineTo(midx - 1*direction/3*dy, midy + 1*direction/3*dx);
				} else {
					path.lineTo(midx - 1*direction/3*dy, midy + 1*direction/3*dx);
				}
			} else if (type == 10) { // single large offset
				path.quadTo(midx - dx*0.2f - 3*direction*mx, midy - dy*0.2f + 3*direction*my, midx, midy);
				path.lineTo(midx, midy);
				path.quadTo(midx + dx*0.2f - 3*direction*mx, midy + dy*0.2f + 3*direction*my, bottomAnchorX, bottomAnchorY);
			} else if (type == 11) { // thin smooth neck
				if (direction>0) {
					// Curves out to a tip a third of the edge length from the midpoint, as in type
					// 4.
					path.quadTo(midx - dx*0.5222222f - 3.0f*direction/9*dy, midy - dy*0.5222222f + 3.0f*direction/9*dx, midx - 3.0f*direction/9*dy, midy + 3.0f*direction/9*dx);
					path.quadTo(midx + dx/7, midy + dy/7, bottomAnchorX, bottomAnchorY);
				} else {
					path.quadTo(midx - dx/7, midy - dy/7, midx - 3.0f*direction/9*dy, midy + 3.0f*direction/9*dx);
					path.quadTo(midx + dx*0.5222222f - 3.0f*direction/9*dy, midy + dy*0.5222222f + 3.0f*direction/9*dx, bottomAnchorX, bottomAnchorY);
				}
			} else if (type == 12) {
				// smooth neck
				if (direction>0) {
					// Two curves meet at a tip a third of the edge length off the midpoint, with
					// control points 18% of the edge to either side.
					path.quadTo(midx - dx*0.18f - 1.0f*direction/3 * dy, midy - dy*0.18f + 1.0f*direction/3 * dx, midx - 1.0f*direction/3 * dy, midy + 1.0f*direction/3 * dx);
					path.quadTo(midx + dx*0.18f - 1.0f*direction/3 * dy, midy + dy*0.18f + 1.0f*direction/3 * dx, bottomAnchorX, bottomAnchorY);
				} else {
					path.quadTo(midx - dx*0.18f - 1.0f*direction/3 * dy, midy - dy*0.18f + 1.0f*direction/3 * dx, midx - 1.0f*direction/3 * dy, midy + 1.0f*direction/3 * dx);
					path.quadTo(midx + dx*0.18f - 1.0f*direction/3 * dy, midy + dy*0.18f + 1.0f*direction/3 * dx, bottomAnchorX, bottomAnchorY);
				}
			} else if (type == 13) {
				// triple curve with neck
				if (direction>0) {
					path.quadTo(midx - dx*0.2f - 2.5f*direction*mx, midy - dy*0.2f + 2.5f*direction*my, midx - 1.0f*direction*mx, midy + 1.0f*direction*my);
					path.quadTo(midx + dx*0.2f - 2.5f*direction*mx, midy+dy*0.2f + 2.5f*direction*my, midx, midy);
					path.quadTo(midx - dx*0.20f + 2.5f*direction*mx, midy - dy*0.20f - 2.5f*direction*my, midx + 1.0f*direction*mx, midy - 1.0f*direction*my);
					path.quadTo(midx + dx*0.20f + 2.5f*direction*mx, midy + dy*0.20f - 2.5f*direction*my, bottomAnchorX, bottomAnchorY);
				} else {
					path.quadTo(midx - dx*0.20f + 2.5f*direction*mx, midy - dy*0.20f - 2.5f*direction*my, midx + 1.0f*direction*mx, midy - 1.0f*direction*my);
					path.quadTo(midx + dx*0.20f + 2.5f*direction*mx, midy + dy*0.20f - 2.5f*direction*my, midx, midy);
					path.quadTo(midx - dx*0.20f - 2.5f*direction*mx, midy - dy*0.20f + 2.5f*direction*my, midx - 1.0f*direction*mx, midy + 1.0f*direction*my);
					path.quadTo(midx + dx*0.20f - 2.5f*direction*mx, midy + dy*0.20f + 2.5f*direction*my, bottomAnchorX, bottomAnchorY);
				}
			} else if (type == 14) {
				// double large offset
                path.quadTo(midx - dx*0.25f + 2.5f*direction*mx, midy - dy*0.25f - 2.5f*direction*my, midx, midy);
                path.quadTo(midx - dx*0.20f - 2.5f*direction*mx, midy - dy*0.20f + 2.5f*direction*my, midx - 3.5f*direction*mx, midy + 3.5f*direction*my);
                path.quadTo(midx + dx*0.20f - 2.5f*direction*mx, midy + dy*0.20f + 2.5f*direction*my, midx, midy);
                path.quadTo(midx + dx*0.25f + 2.5f*direction*mx, midy + dy*0.25f - 2.5f*direction*my, bottomAnchorX, bottomAnchorY);
			} else if (type == 15) {
				// half straight line
				path.lineTo(midx, midy + dx/3*direction);
			} else if (type == 16) {
				// offsets
				if (direction>0) {
					// The offsets use dy alone and move only x, so they show on vertical edges.
					// (0,0) to (0,100) at direction 1 steps to (-33.3,50) and then (33.3,50),
					// while a horizontal edge stays on its midpoint.
					path.lineTo(midx - 1*direction/3*dy, midy);
					path.lineTo(midx + 1*direction/3*dy, midy);
				} else {
					path.lineTo(midx + 1*direction/3*dy, midy);
					path.lineTo(midx - 1*direction/3*dy, midy);
				}
			} else if (type == 17) {
				// longer offsets
				path.lineTo(midx - dx/2, midy - dy/2);
				path.lineTo(midx - 0.1f*dx - 1.5f*direction*mx, midy-0.1f*dy + 1.5f*direction*my);
				path.lineTo(midx + 0.1f*dx - 1.5f*direction*mx, midy+0.1f*dy + 1.5f*direction*my);
				path.lineTo(midx + dx/2, midy + dy/2);
			} else if (type == 18) {
				// shifted double curve with neck
				path.quadTo(midx - dx*0.20f + 2.5f*direction*mx, midy - dy*0.20f - 2.5f*direction*my, midx - dx/3 - neckOffset*direction*mx, midy-dy/3 + neckOffset*direction*my);
				path.quadTo(midx - dx*0.20f - 3.5f*direction*mx, midy - dy*0.20f + 3.5f*direction*my, midx - 3.5f*direction*mx, midy + 3.5f*direction*my);
				path.quadTo(midx + dx*0.20f - 3.5f*direction*mx, midy + dy*0.20f + 3.5f*direction*my, midx+dx/3-neckOffset*direction*mx, midy + dy/3 + neckOffset*direction*my);
				path.quadTo(midx + dx*0.20f + 2.5f*direction*mx, midy + dy*0.20f - 2.5f*direction*my, bottomAnchorX, bottomAnchorY);
			} else if (type == 19) {
				// For (0,0) to (100,0) with cellSize 100 and direction 1, the points are (0,0),
				// (30,25), (50,0), (70,25) and (100,0): a zigzag with two peaks.
				path.lineTo(midx - dx/2, midy - dy/2);
				path.lineTo(midx - 0.2f*dx - 2.5f*direction*mx, midy-0.2f*dy + 2.5f*direction*my);
				path.lineTo(midx, midy);
				path.lineTo(midx + 0.2f*dx - 2.5f*direction*mx, midy+0.2f*dy + 2.5f*direction*my);
				path.lineTo(midx + dx/2, midy + dy/2);
			} else if (type == 20) {
				// thin and small curve
				path.lineTo(midx - dx/5, midy - dy/5);
				path.lineTo(midx - 0.28f*dx - 1.5f*direction*mx, midy-0.28f*dy + 1.5f*direction*my);
				// The middle point's depth comes from neckOffset, while the shoulders are 1.5
				// perpendicular steps out.
				path.lineTo(midx, midy + neckOffset*direction*my);
				path.lineTo(midx + 0.28f*dx - 1.5f*direction*mx, midy+0.28f*dy + 1.5f*direction*my);
				path.lineTo(midx + dx/5, midy + dy/5);
			} else if (type == 21) {
				// shifted triple curves with neck
				path.quadTo(midx - dx*0.25f - 3.5f*direction*mx, midy - dy*0.20f + 2.5f*direction*my, midx - dx/4 - neckOffset*direction*mx, midy-dy/4 + neckOffset*direction*my);
				path.quadTo(midx - dx*0.35f + 3.5f*direction*mx, midy - dy*0.20f - 3.5f*direction*my, midx - 1*direction*mx, midy + 1*direction*my);
				path.quadTo(midx + dx*0.35f + 3.5f*direction*mx, midy + dy*0.20f - 3.5f*direction*my, midx+dx/4-neckOffset*direction*mx, midy + dy/4 + neckOffset*direction*my);
				path.quadTo(midx + dx*0.25f - 3.5f*direction*mx, midy + dy*0.20f + 2.5f*direction*my, bottomAnchorX, bottomAnchorY);
			} else if (type == 22) {
				// short second neck
				if (direction>0) {
					path.quadTo(midx - dy/10, midy - dy/10,midx - 3.0f*direction/9*dy, midy + 3.0f*direction/9*dx);
					path.quadTo(midx + dx/7, midy + dy/7, bottomAnchorX, bottomAnchorY);
				} else {
					path.quadTo(midx - dx/7, midy - dy/7, midx - 3.0f*direction/9*dy, midy + 3.0f*direction/9*dx);
					path.quadTo(midx + dy/10, midy + dy/10, bottomAnchorX, bottomAnchorY);
				}
			} else if (type == 23) {
				// shorter smooth second neck
				if (direction>0) {
					path.quadTo(midx - dy/10, midy - dy/10,midx - dy/2, midy - dy/2);
					path.quadTo(midx - dx/9, midy - dy/9, bottomAnchorX, bottomAnchorY);
				} else {
					path.quadTo(midx + dx/9, midy + dy/9, midx + dy/2, midy + dy/2);
					path.quadTo(midx + dy/10, midy + dy/10, bottomAnchorX, bottomAnchorY);
				}
			} else if (type == 24) {
				// pointed single curve
				float da = 1.5f*direction;
				path.lineTo(midx - dx/4, midy - dy/3);
				path.lineTo(midx - 2.5f*da*mx, midy + 2.5f*da*my);
				path.lineTo(midx + dx/4, midy + dy/3);
			} else if (type == 25) {
				// neck extended
				if (direction>0) {
					path.quadTo(midx - dx*0.5f - 4.0f*direction*mx, midy - dy*0.5f + 4.0f*direction*my, midx + 3.0f*direction*mx, midy - 3.0f*direction*my);
                    path.quadTo(midx + dx*0.2f - 1.0f*direction*mx, midy + dy*0.1f + 1.0f*direction*my, midx, midy);
                    path.quadTo(midx - dx*0.2f + 1.0f*direction*mx, midy - dy*0.1f - 1.0f*direction*my, midx - 3.0f*direction*mx, midy + 3.0f*direction*my);
                    path.quadTo(midx + dx*0.5f + 4.0f*direction*mx, midy + dy*0.5f - 4.0f*direction*my, bottomAnchorX, bottomAnchorY);
				} else {
					path.quadTo(midx - dx*0.5f + 4.0f*direction*mx, midy - dy*0.5f - 4.0f*direction*my, midx - 3.0f*direction*mx, midy + 3.0f*direction*my);
                    path.quadTo(midx + dx*0.2f + 1.0f*direction*mx, midy + dy*0.1f - 1.0f*direction*my, midx, midy);
                    path.quadTo(midx - dx*0.2f - 1.0f*direction*mx, midy - dy*0.1f + 1.0f*direction*my, midx + 3.0f*direction*mx, midy - 3.0f*direction*my);
                    path.quadTo(midx + dx*0.5f - 4.0f*direction*mx, midy + dy*0.5f + 4.0f*direction*my, bottomAnchorX, bottomAnchorY);
				}
			} else if (type == 26) {
				// pointed double curves
				float da = 1.5f*direction;
				path.lineTo(midx - dx/4, midy - dy/3);
				path.lineTo(midx - 2.5f*da*mx, midy + 2.5f*da*my);
				path.lineTo(midx - dx/8, midy - dy/6);
				path.lineTo(midx + 2.5f*da*mx, midy - 2.5f*da*my);
				path.lineTo(midx+dx/8, midy + dy/6);
				path.lineTo(midx - 2.5f*da*mx, midy + 2.5f*da*my);
				path.lineTo(midx + dx/4, midy + dy/3);
			} else if (type == 27) {
				// longer two offsets
				path.lineTo(midx - dx/4, midy - dy/4);
				path.lineTo(midx - 0.2f*dx - 2.5f*direction*mx, midy - 0.2f*dy + 2.5f*direction*my);
				path.lineTo(midx + 0.2f*dx - 2.5f*direction*mx, midy + 0.2f*dy + 2.5f*direction*my);
				path.lineTo(midx + dx/4, midy + dy/4);
			} else if (type == 28) {
				// longest two offsets
				path.lineTo(midx - dx/2, midy - dy/2);
				path.quadTo(midx - 0.2f*dx - 2.5f*direction*mx, midy-0.2f*dy + 2.5f*direction*my, midx + 4.5f*direction*mx, midy + 4.5f*direction*my);
				path.lineTo(midx + 4.5f*direction*mx, midy + 4.5f*direction*my);
				path.quadTo(midx + 0.2f*dx - 2.5f*direction*mx, midy+0.2f*dy + 2.5f*direction*my, midx + dx/2, midy + dy/2);
				path.lineTo(midx + dx/2, midy + dy/2);
			} else if (type == 29) {
				// extended and shifted double curves
				if (direction>0) {
					path.quadTo(midx - dx*0.4f + 5.0f*direction*mx, midy - dy*0.5f - 5.0f*direction*my, midx + 3.0f*direction*mx, midy - 3.0f*direction*my);
                    path.quadTo(midx + dx*0.3f - 1.0f*direction*mx, midy + dy*0.3f + 1.0f*direction*my, midx, midy);
                    path.quadTo(midx - dx*0.3f + 1.0f*direction*mx, midy - dy*0.3f - 1.0f*direction*my, midx - 3.0f*direction*mx, midy + 3.0f*direction*my);
                    path.quadTo(midx + dx*0.4f - 5.0f*direction*mx, midy + dy*0.5f + 5.0f*direction*my, bottomAnchorX, bottomAnchorY);
				} else {
					path.quadTo(midx - dx*0.4f - 5.0f*direction*mx, midy - dy*0.5f + 5.0f*direction*my, midx - 3.0f*direction*mx, midy + 3.0f*direction*my);
                    path.quadTo(midx + dx*0.3f + 1.0f*direction*mx, midy + dy*0.3f - 1.0f*direction*my, midx, midy);
                    path.quadTo(midx - dx*0.3f - 1.0f*direction*mx, midy - dy*0.3f + 1.0f*direction*my, midx + 3.0f*direction*mx, midy - 3.0f*direction*my);
                    path.quadTo(midx + dx*0.4f + 5.0f*direction*mx, midy + dy*0.5f - 5.0f*direction*my, bottomAnchorX, bottomAnchorY);
				}
			} else if (type == 30) {
				// long offsets
				path.lineTo(midx - 7.0f*dx/24, midy - 7.0f*dy/24);
				path.lineTo(midx - 0.35f * dx - 1.5f*direction*mx, midy - 0.35f*dy + 1.5f*direction*my);
				path.lineTo(midx - 0.07f*dx - 1.5f*direction*mx, midy - 0.07f*dy + 1.5f*direction*my);
				path.lineTo(midx - dx/8, midy - dy/8);
				path.lineTo(midx + dx/8, midy + dy/8);
				path.lineTo(midx + 0.07f*dx - 1.5f*direction*mx, midy + 0.07f*dy + 1.5f*direction*my);
				path.lineTo(midx + 0.35f*dx - 1.5f*direction*mx, midy + 0.35f*dy + 1.5f*direction*my);
				path.lineTo(midx + 7.0f*dx/24, midy + 7.0f*dy/24);
			} else if (type == 31) {
				path.lineTo(midx - dx/4, midy - dy/4);
				path.quadTo(midx - 0.3f*dx - 3.0f*direction*mx, midy-0.3f*dy + 3.0f*direction*my, midx + 3.0f*direction*mx, midy + 3.0f*direction*my);
				path.lineTo(midx + 3.0f*direction*mx, midy + 3.0f*direction*my);
				path.quadTo(midx + 0.3f*dx - 3.0f*direction*mx, midy+0.3f*dy + 3.0f*direction*my, midx + dx/4, midy + dy/4);
				path.lineTo(midx + dx/4, midy + dy/4);
			} else if (type == 32) {
				if (direction>0) {
					path.quadTo(midx - 0.1f*dx - 2.5f*direction*mx, midy-0.1f*dy + 2.5f*direction*my, midx + dy/2, midy + dy/4);
					path.lineTo(midx + dy/2, midy+dy/4);
					path.quadTo(midx + 0.1f*dx - 2.5f*direction*mx, midy+0.1f*dy + 2.5f*direction*my, bottomAnchorX, bottomAnchorY);
				} else {
					path.quadTo(midx - 0.1f*dx - 2.5f*direction*mx, midy-0.1f*dy + 2.5f*direction*my, midx - dy/2, midy - dy/4);
					path.lineTo(midx - dy/2, midy - dy/4);
					path.quadTo(midx + 0.1f*dx - 2.5f*direction*mx, midy+0.1f*dy + 2.5f*direction*my, bottomAnchorX, bottomAnchorY);
				}
			} else if (type == 33) {
				// longer two offsets
				path.lineTo(midx - dx/2, midy - dy/2);
				path.lineTo(midx - 0.2f*dx - 3.0f*direction*mx, midy-0.2f*dy + 3.0f*direction*my);
				path.lineTo(midx + 0.2f*dx - 3.0f*direction*mx, midy+0.2f*dy + 3.0f*direction*my);
				path.lineTo(midx + dx/2, midy + dy/2);
			} else if (type == 34) {
				// shifted double curves to zero
				if (direction>0) {
					path.quadTo(midx - dx*0.3f - 3.5f*direction*mx, midy - dy*0.3f + 3.5f*direction*my, midx - 3.5f*direction*mx, midy + 3.5f*direction*my);
					path.quadTo(midx + dx*0.3f - 3.5f*direction*mx, midy + dy*0.3f + 3.5f*direction*my, midx - neckOffset*direction*mx, midy + neckOffset*direction*my);
				} else {
					path.lineTo(midx - neckOffset*direction*mx, midy + neckOffset*direction*my);
					path.quadTo(midx - dx*0.3f - 3.5f*direction*mx, midy - dy*0.3f + 3.5f*direction*my, midx - 3.5f*direction*mx, midy + 3.5f*direction*my);
					path.quadTo(midx + dx*0.3f - 3.5f*direction*mx, midy + dy*0.3f + 3.5f*direction*my, bottomAnchorX, bottomAnchorY);
				}
			} else if (type == 35) {
				// zero single curve
				if (direction>0) {
					path.quadTo(midx + dy/8, midy + dy/8, midx - 3.5f*direction*mx, midy + 3.5f*direction*my);
					path.quadTo(midx + dx*0.2f - 3.5f*direction*mx, midy + dy*0.2f + 3.5f*direction*my, midx + 3.5f*direction*mx, midy - 3.5f*direction*my);
					path.quadTo(midx + dx/6, midy + dy/6, bottomAnchorX, bottomAnchorY);
				} else if (direction<0) {
					path.quadTo(midx - dx/6, midy - dy/6, midx + 3.5f*direction*mx, midy - 3.5f*direction*my);
					path.quadTo(midx - dx*0.2f - 3.5f*direction*mx, midy - dy*0.2f + 3.5f*direction*my, midx - 3.5f*direction*mx, midy + 3.5f*direction*my);
					path.quadTo(midx - dy/8, midy - dy/8, bottomAnchorX, bottomAnchorY);
				}
			} else if (type == 36) {
				// two offests to zero
				if (direction>0) {
					// Only one half of the edge gets a tip, a third of the edge length out: the
					// first half when direction is positive, the second half otherwise.
					path.lineTo(midx - 0.1222222f*dx - 1.0f*direction/3*dy, midy - 0.1222222f*dy + 1.0f*direction/3*dx);
					path.lineTo(midx, midy);
				} else {
					path.lineTo(midx, midy);
					path.lineTo(midx + 0.1222222f*dx - 1.0f*direction/3*dy, midy + 0.1222222f*dy + 1.0f*direction/3*dx);
				}
			} else if (type == 37) {
				// three curves longer
				if (direction>0) {
					// The positive branch curves out to the tip, back to the start point, then to
					// the end. The negative branch reaches the end first, then loops through the
					// tip and back to the end.
					path.quadTo(midx - 0.3f*dx - 2.5f*direction*mx, midy - 0.3f*dy + 2.5f*direction*my, midx - 3.0f*direction*mx, midy + 3.0f*direction*my);
					path.quadTo(midx + 0.3f*dx + 2.5f*direction*mx, midy + 0.3f*dy - 2.5f*direction*my, topAnchorX, topAnchorY);
					path.lineTo(topAnchorX, topAnchorY);
					path.quadTo(midx + 0.1f*dx + 4*direction*mx, midy + 0.1f*dy - 4*direction*my, bottomAnchorX, bottomAnchorY);
				} else {
					path.quadTo(midx - 0.1f*dx + 4*direction*mx, midy - 0.1f*dy - 4*direction*my, bottomAnchorX, bottomAnchorY);
					path.lineTo(bottomAnchorX, bottomAnchorY);
					path.quadTo(midx - 0.3f*dx + 2.5f*direction*mx, midy - 0.3f*dy - 2.5f*direction*my, midx - 3.0f*direction*mx, midy + 3.0f*direction*my);
					path.quadTo(midx + 0.3f*dx - 2.5f*direction*mx, midy + 0.3f*dy + 2.5f*direction*my, bottomAnchorX, bottomAnchorY);
				}
			} else if (type == 38) {
				if (direction>0) {
					path.lineTo(midx + dx/7, midy + dy/7);
					path.lineTo(midx - 3*direction/9*dy, midy + 3*direction/9*dx);
				} else {
					path.lineTo(midx - 3*direction/9*dy, midy + 3*direction/9*dx);
					path.lineTo(midx - dx/7, midy - dy/7);
				}
			} else if (type == 39) {
				// quadruple curves
				path.quadTo(midx - dx*0.2f + 2.5f*direction*mx, midy - dy*0.2f - 2.5f*direction*my, midx - dx/3 - neckOffset*direction*mx, midy - dy/3 + neckOffset*direction*my);
				path.quadTo(midx - dx*0.2f - 3.5f*direction*mx, midy - dy*0.2f + 3.5f*direction*my, midx + 3.5f*direction*mx, midy - 3.5f*direction*my);
				path.quadTo(midx + dx*0.2f - 3.5f*direction*mx, midy + dy*0.2f + 3.5f*direction*my, midx+dx/3 - neckOffset*direction*mx, midy + dy/3 + neckOffset*direction*my);
				path.quadTo(midx + dx*0.2f + 2.5f*direction*mx, midy + dy*0.2f - 2.5f*direction*my, bottomAnchorX, bottomAnchorY);
			} else if (type == 40) {
				// neck offset
				if (direction>0) {
					path.quadTo(midx - 0.4f*dx + 5.0f*direction*mx, midy - 0.5f*dy - 5.0f*direction*my, midx + 2.5f*direction*mx, midy - 2.5f*direction*my);
					path.lineTo(midx - 2.5f*direction*mx, midy + 2.5f*direction*my);
					path.quadTo(midx + 0.4f*dx - 5.0f*direction*mx, midy + 0.5f*dy + 5.0f*direction*my, bottomAnchorX, bottomAnchorY);
				} else {
					path.quadTo(midx - 0.4f*dx - 5.0f*direction*mx, midy - 0.5f*dy + 5.0f*direction*my, midx - 2.5f*direction*mx, midy + 2.5f*direction*my);
					path.lineTo(midx + 2.5f*direction*mx, midy - 2.5f*direction*my);
					path.quadTo(midx + 0.4f*dx + 5.0f*direction*mx, midy + 0.5f*dy - 5.0f*direction*my, bottomAnchorX, bottomAnchorY);
				}
			}
			
		}
		// This final line closes the shapes that stop short of the end, such as types 3 and 17. It
		// is the whole edge when direction is zero, when the edge is 5 pixels long or shorter, or
		// when the type is outside 1 to 40.
		path.lineTo(bottomAnchorX, bottomAnchorY);
	}


	/**
	 * Renders the piece, then each child returned by getChild for indexes below childCount. Each
	 * piece is drawn with its own rotation.
	 */
	public void renderPieceWithLinks(PuzzlePiece piece, int mode) {
		// render the piece and its children pieces together
		// render self
		renderPiece(piece, mode);
		int count = piece.childCount();
		for (int i = 0; i < count; i++) {
			renderPiece(piece.getChild(i), mode);
		}
	}
	
	/**
	 * Traces the piece outline in image coordinates, copies the part of the source image inside it
	 * into piece.sourceBitmap, records the crop rectangle and the anchor offset, then renders. It
	 * needs the anchors set by a create method and the curvature left by the same grid. It
	 * replaces piece.bitmap and piece.sourceBitmap with new bitmaps.
	 */
	public void cutPieceBitmap(PuzzlePiece piece, Bitmap originalBitmap,
			int shape, int outlineMode, int logicWidth, int logicHeight, int gridX, int gridY) {
		RectF bounds = new RectF();
		
		Rect src = new Rect();
		Rect dst = new Rect();
		
		path.rewind();
		path.moveTo(piece.topAnchor.x, piece.topAnchor.y);
		
		// Edges go clockwise on screen: upper-left, upper-right, lower-right, lower-left, and
		// back. The neighbouring piece traces a shared edge in the opposite direction with the
		// node sign negated; the piece above traces these nodes right to left with +signY of node
		// [row][column]. Reversing flips the perpendicular (-dy, dx) and negating flips it back,
		// so the bulge falls on the same side for both pieces.
		buildEdgePath(path, shape, piece.topAnchor.x, piece.topAnchor.y, piece.leftAnchor.x, piece.leftAnchor.y,
		-piece.topAnchor.signY, piece.topAnchor.normalX, gridX);
		buildEdgePath(path, shape, piece.leftAnchor.x, piece.leftAnchor.y, piece.bottomAnchor.x, piece.bottomAnchor.y,
		-piece.leftAnchor.signX, piece.leftAnchor.normalY, gridY);
		buildEdgePath(path, shape, piece.bottomAnchor.x, piece.bottomAnchor.y, piece.rightAnchor.x, piece.rightAnchor.y,
		piece.rightAnchor.signY, piece.rightAnchor.normalX, gridX);
		buildEdgePath(path, shape, piece.rightAnchor.x, piece.rightAnchor.y, piece.topAnchor.x, piece.topAnchor.y,
		piece.topAnchor.signX, piece.topAnchor.normalY, gridY);

		path.close();
		path.computeBounds(bounds, true);
		
		// clamp left/top to be at least 0
		if (bounds.left < 0.0f) {
			bounds.left = 0;
		}
		if (bounds.top < 0.0f) {
			bounds.top = 0;
		}
		// clamp right/bottom at the right/bottom bitmap
		if (bounds.right > logicWidth) {
			bounds.right = logicWidth;
		}
		
		if (bounds.bottom > logicHeight) {
			bounds.bottom = logicHeight;
		}

		// calculate only the bounds, regardless of rotation
		piece.x = Math.round(bounds.left);
		piece.y = Math.round(bounds.top);
		piece.width = Math.round(bounds.width());
		piece.height = Math.round(bounds.height());

		// Distance from the crop corner to the upper-left node. A node at (100,100) with a left
		// bulge reaching x = 75 gives bounds.left = 75 and offsetX = 25.
		piece.offsetX = (int) (piece.anchorX - piece.x);
		piece.offsetY = (int) (piece.anchorY - piece.y);
		
		// piece.bitmap is the display copy that renderPiece rebuilds; sourceBitmap holds the
		// unrotated clipped image it is drawn from.
		piece.bitmap = Bitmap.createBitmap(piece.width, piece.height, Bitmap.Config.ARGB_8888);
		piece.sourceBitmap = Bitmap.createBitmap(piece.width, piece.height, Bitmap.Config.ARGB_8888);
		
		canvas.setBitmap(piece.sourceBitmap);

		// area of the piece in the original bitmap
		src.set((int)piece.x, (int)piece.y, (int)piece.x + piece.width, (int)piece.y + piece.height);
		// piece.bounds keeps the crop rectangle in image coordinates; renderPiece reads its size
		// and its left and top values.
		piece.bounds = src;
		
		// same area in the piece bitmap
		dst.set(src);
		dst.offsetTo(0,0);
		
		// The outline is in image coordinates, so the canvas is shifted by the crop corner before
		// clipping, which places the clip in sourceBitmap coordinates. Shifting back keeps the
		// clip in place while drawBitmap copies src to dst with no offset.
		canvas.save();
		// clip the draw canvas
		canvas.translate(-src.left, -src.top); 
		canvas.clipPath(path);
		
		canvas.translate(src.left, src.top); // shift back
		
		bounds.offsetTo(0, 0);
		
		canvas.drawBitmap(originalBitmap, src, dst, null);
		
		// Restoring drops the clip, so renderPiece starts on a clean canvas.
		canvas.restore();

		// Fills piece.bitmap from the new source image, using the piece's current rotation and
		// outline mode.
		renderPiece(piece, outlineMode);
	}

	/**
	 * Renders each piece in list order with the same outline mode; each call redraws that piece's
	 * bitmap from scratch.
	 */
	public void renderPieces(ArrayList<PuzzlePiece> pieces, int outlineMode) {
		int len = pieces.size();
		for (int i=0; i < len; i++)
			renderPiece(pieces.get(i), outlineMode);
	}
	
	/**
	 * Creates every node of a (rows + 1) by (columns + 1) grid in row-major order and places each
	 * one with jitterNode, so nodes must be at least that large. Each call also leaves curvature
	 * at the chosen style's value.
	 */
	public void initNodeGrid(EdgePoint[][] nodes, int rows, int columns,
			int gridX, int gridY, int method) {
		for (int i = 0; i <= rows; i++) {
			for (int j = 0; j <= columns; j++) {
				EdgePoint node = new EdgePoint();
				nodes[i][j] = node;
				jitterNode(node, i, j, rows, columns, gridX, gridY, method);
			}
		}
	}

	/**
	 * Redraws piece.bitmap from sourceBitmap rotated by piece.rotation, then strokes the edges.
	 * Outline mode 1 gives thin dark edges, 2 light and dark edges, and any other value none. A null
	 * piece draws nothing. Only 90, 180 and 270 get the shift back into the bitmap.
	 */
	public void renderPiece(PuzzlePiece piece, int outlineMode) {
		// colors of the outline edges: 0x60FFFFFF is light, 0x60000000 is dark
		int topColor = 0x60FFFFFF;
		// Beyond the null check, the piece must have been cut, because piece.bitmap, sourceBitmap
		// and bounds are read.
		if (piece != null) {
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);

			canvas.setBitmap(piece.bitmap);
			// Cleared first, so nothing from an earlier rotation stays where the new image does
			// not reach.
			piece.bitmap.eraseColor(Color.TRANSPARENT);
			
			int leftColor;
			int bottomColor;
			int rightColor;

			// Colors are chosen per cell side so that after rotation the on-screen top and left
			// edges are light and the bottom and right dark. Android rotates clockwise, so at 90
			// degrees the left side moves to the top and the bottom to the left, which is why left
			// and bottom are light there. At 270 the top keeps its initial light value and ends up
			// on the left.
			if (piece.rotation == 90) {
				leftColor = 0x60FFFFFF;
				bottomColor = 0x60FFFFFF;
				rightColor = 0x60000000;
				topColor = 0x60000000;
			} else if (piece.rotation == 180) {
				leftColor = 0x60000000;
				bottomColor = 0x60FFFFFF;
				rightColor = 0x60FFFFFF;
				topColor = 0x60000000;
			} else if (piece.rotation == 270) {
				leftColor = 0x60000000;
				bottomColor = 0x60000000;
				rightColor = 0x60FFFFFF;
			} else {
				leftColor = 0x60FFFFFF;
				bottomColor = 0x60000000;
				rightColor = 0x60000000;
			}

			canvas.save();

			// Rotating about the origin moves the image off the bitmap, so it is shifted back. At
			// 90 degrees (x, y) becomes (-y, x), and moving right by the crop height brings x back
			// to 0 or more. 180 shifts by width and height, and 270 shifts down by the width.
			Matrix m = new Matrix();
			m.postRotate(piece.rotation);

			switch (piece.rotation) {
			case 90:
				m.postTranslate(piece.bounds.height(), 0);
				break;
			case 180:
				m.postTranslate(piece.bounds.width(), piece.bounds.height());
				break;
			case 270:
				m.postTranslate(0, piece.bounds.width());
				break;
			}
			   
			// Drawn before the outlines, so the strokes land on top of the image.
			canvas.drawBitmap(piece.sourceBitmap, m, null);
			
			// The canvas gets the same rotate-then-shift for the outlines. Rotating and then
			// translating by (0, -height) in rotated space equals the matrix's shift of (height,
			// 0), and likewise for 180 and 270, so the strokes line up with the image.
			canvas.rotate(piece.rotation);
			
			switch (piece.rotation) {
			case 90:
				canvas.translate(0,-piece.bounds.height());
				break;
			case 180:
				canvas.translate(-piece.bounds.width(),-piece.bounds.height());
				break;
			case 270:
				canvas.translate(-piece.bounds.width(),0);
				break;
			}
			
			// Converts the anchors' image coordinates to crop coordinates, as the clip did in
			// cutPieceBitmap.
			canvas.translate(-piece.bounds.left,-piece.bounds.top);
			
			path.rewind();
			
			// Each edge is its own path, so edges whose stroke flag is cleared are left out. The
			// edges use the same nodes, signs and cell sizes as the clip outline in
			// cutPieceBitmap, with the edge type taken from the style field.
			if (outlineMode == 1) { // thin dark outline
				paint.setStrokeWidth(1);
				paint.setColor(0x60000000);
			
				if (piece.strokeTop) {
					path.rewind();
					path.moveTo(piece.topAnchor.x, piece.topAnchor.y);
					buildEdgePath(path, style, piece.topAnchor.x,
							piece.topAnchor.y, piece.leftAnchor.x,
							piece.leftAnchor.y, -piece.topAnchor.signY,
							piece.topAnchor.normalX, piece.gridX);
					canvas.drawPath(path, paint);
				}
			
				if (piece.strokeRight) {
					path.rewind();
					path.moveTo(piece.leftAnchor.x, piece.leftAnchor.y);
					buildEdgePath(path, style, piece.leftAnchor.x,
							piece.leftAnchor.y, piece.bottomAnchor.x,
							piece.bottomAnchor.y, -piece.leftAnchor.signX,
							piece.leftAnchor.normalY, piece.gridY);
					canvas.drawPath(path, paint);
				}
			
				if (piece.strokeBottom) {
					path.rewind();
					path.moveTo(piece.bottomAnchor.x, piece.bottomAnchor.y);
					buildEdgePath(path, style, piece.bottomAnchor.x,
							piece.bottomAnchor.y, piece.rightAnchor.x,
							piece.rightAnchor.y, piece.rightAnchor.signY,
							piece.rightAnchor.normalX, piece.gridX);
					canvas.drawPath(path, paint);
				}
			
				if (piece.strokeLeft) {
					path.rewind();
					path.moveTo(piece.rightAnchor.x, piece.rightAnchor.y);
					buildEdgePath(path, style, piece.rightAnchor.x,
							piece.rightAnchor.y, piece.topAnchor.x,
							piece.topAnchor.y, piece.topAnchor.signX,
							piece.topAnchor.normalY, piece.gridY);
					canvas.drawPath(path, paint);
				}
			} else if (outlineMode == 2) { // thick light and dark edges
				// Each line is moved one pixel toward the inside of the cell: the top edge down,
				// the right edge left, the bottom up and the left edge right. This keeps most of
				// the 2-pixel stroke over the image. moveTo keeps the unshifted anchor, and
				// buildEdgePath's opening lineTo bridges the pixel between them.
				paint.setStrokeWidth(2);
			
				if (piece.strokeTop) {
					paint.setColor(topColor);
					path.rewind();
					path.moveTo(piece.topAnchor.x, piece.topAnchor.y);
					buildEdgePath(path, style, piece.topAnchor.x,
							piece.topAnchor.y + 1, piece.leftAnchor.x,
							piece.leftAnchor.y + 1, -piece.topAnchor.signY,
							piece.topAnchor.normalX, piece.gridX);
					canvas.drawPath(path, paint);
				}
			
				if (piece.strokeRight) {
					paint.setColor(rightColor);
					path.rewind();
					path.moveTo(piece.leftAnchor.x, piece.leftAnchor.y);
					buildEdgePath(path, style, piece.leftAnchor.x - 1,
							piece.leftAnchor.y, piece.bottomAnchor.x - 1,
							piece.bottomAnchor.y, -piece.leftAnchor.signX,
							piece.leftAnchor.normalY, piece.gridY);
					canvas.drawPath(path, paint);
				}
			
				if (piece.strokeBottom) {
					paint.setColor(bottomColor);
					path.rewind();
					path.moveTo(piece.bottomAnchor.x, piece.bottomAnchor.y);
					buildEdgePath(path, style, piece.bottomAnchor.x,
							piece.bottomAnchor.y - 1, piece.rightAnchor.x,
							piece.rightAnchor.y - 1, piece.rightAnchor.signY,
							piece.rightAnchor.normalX, piece.gridX);
					canvas.drawPath(path, paint);
				}
			
				if (piece.strokeLeft) {
					paint.setColor(leftColor);
					path.rewind();
					path.moveTo(piece.rightAnchor.x, piece.rightAnchor.y);
					buildEdgePath(path, style, piece.rightAnchor.x + 1,
							piece.rightAnchor.y, piece.topAnchor.x + 1,
							piece.topAnchor.y, piece.topAnchor.signX,
							piece.topAnchor.normalY, piece.gridY);
					canvas.drawPath(path, paint);
				}
			}
			
			// Drops the rotation and translation before the canvas is pointed at another bitmap.
			canvas.restore();
		}
	}
}
