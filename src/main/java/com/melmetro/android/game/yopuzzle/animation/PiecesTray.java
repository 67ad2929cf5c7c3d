/*
 * Keeps a scrollable strip of puzzle pieces that is drawn into its own off-screen bitmap and then
 * copied onto the caller's canvas at the tray's origin. Pieces sit in equal square slots along the
 * long side of the tray. The strip can be filtered through the board, and the slot geometry is
 * recomputed whenever that list changes. Touch input either scrolls the strip or, once a touched
 * piece is dragged past the tray bounds, hands it to the drop listener and removes it. A piece can
 * later be put back at a screen point with dropPiece. The updateFling method eases an overscrolled
 * strip back toward its limits between frames.
 */
package com.melmetro.android.game.yopuzzle.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.Board;
import com.melmetro.android.game.yopuzzle.PuzzlePiece;

import java.util.ArrayList;
import java.util.Random;

public class PiecesTray {
	// --------------------------------------------------
    // Types
    // --------------------------------------------------
	public interface DropListener {
		public void onPieceDropped(PuzzlePiece piece, float x, float y);
	}
	// --------------------------------------------------
    // Members
    // --------------------------------------------------
    private final Board board;
    /**
     * Offsets are in tray-local pixels. scrollOffset is 0 at rest, negative when scrolled forward,
     * and briefly positive during overscroll at the start.
     */
    private int originX, originY, endX, endY, scrollOffset, padding, slotSize;
    private int trayWidth, trayHeight, contentWidth, contentHeight;
    /**
     * Along and across the scroll axis these swap roles: in a horizontal tray length runs along
     * it, but in a vertical tray scrollbarThickness is the length along the axis.
     */
    private int scrollbarLength, scrollbarThickness;
    private Bitmap buffer;
    private Canvas canvas;
    private float density, scrollScale;
    /**
     * When set, the next draw re-renders the buffer; otherwise the cached buffer is reused.
     */
    private boolean dirty = false;
    private Paint borderPaint = new Paint();
    private Paint fillPaint = new Paint();
    private boolean horizontal = true;
    private PuzzlePiece draggedPiece;
    private boolean dragging = false;
    private float touchDownX, touchDownY;
    private long touchDownTime;
    private float flingVelocityX, flingVelocityY;
    private boolean visible = true;
    private ArrayList<PuzzlePiece> trayPieces = new ArrayList<PuzzlePiece>();
    private ArrayList<PuzzlePiece> pieces = new ArrayList<PuzzlePiece>();
    /**
     * Points at either pieces or trayPieces, whichever list is being shown, so add and remove
     * calls act on that list.
     */
    private ArrayList<PuzzlePiece> visiblePieces = pieces; // Shared reference
    private DropListener listener;
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    private Random random = new Random();
	// --------------------------------------------------
    // Constructor
    // --------------------------------------------------
    public PiecesTray(Board board, int x, int y, int w, int h, float density) {
		this.board = board;
		originX = x;
		endX = x + w;
		originY = y;
		endY = y + h;
		trayWidth = w;
		trayHeight = h;
		this.density = density;
		padding = (int)(3 * density);
		buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(buffer);
		// A square tray counts as vertical.
		horizontal = w>h ? true : false;
		borderPaint.setStrokeWidth(1 * this.density);
		borderPaint.setColor(0xC0FFFFFF);
		borderPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setColor(0x80FFFFFF);
		fillPaint.setStyle(Paint.Style.FILL);
		dirty = true;
    }
	// --------------------------------------------------
    // Drawing Methods
    // --------------------------------------------------
    private void drawPieces(int offset) {
		// Each slot is its side length plus padding on both sides. Slots that end left of the tray
		// are skipped, and the loop stops at the first slot starting past its right edge, so only
		// visible slots are drawn.
		buffer.eraseColor(0x80000000);
		int count = visiblePieces.size();
		int position = offset;
		if (horizontal) {
			int top = padding;
			int bottom = slotSize + padding;
			for (int i = 0; i < count; i++) {
				int left = position + padding;
				int right = left + slotSize;
				position = right + padding;
				if (right < 0) {
					continue;
				}
				if (left > trayWidth) {
					break;
				}
				PuzzlePiece piece = visiblePieces.get(i);
				srcRect.set(0, 0, piece.width, piece.height);
				dstRect.set(left, top, right, bottom);
				canvas.drawBitmap(piece.bitmap, srcRect, dstRect, null);
			}
			if (scrollbarLength > 0) {
				// The thumb moves at scrollScale of the content offset; at scale 0.5 and offset
				// -200 it starts 100 px in.
				float scroll = scrollScale * -offset;
				canvas.drawRect(scroll, 0, scroll + scrollbarLength, scrollbarThickness, fillPaint);
			}
		} else { // vertical
			int left = padding;
			int right = slotSize + padding;
			for (int i = 0; i < count; i++) {
				int top = position + padding;
				int bottom = top + slotSize;
				position = bottom + padding;
				if (bottom < 0) {
					continue;
				}
				if (top > trayHeight) {
					break;
				}
				PuzzlePiece piece = visiblePieces.get(i);
				srcRect.set(0, 0, piece.width, piece.height);
				dstRect.set(left, top, right, bottom);
				canvas.drawBitmap(piece.bitmap, srcRect, dstRect, null);
			}
			if (scrollbarThickness > 0) {
				float scroll = -offset * scrollScale;
				canvas.drawRect(trayWidth - scrollbarLength, scroll, trayWidth, scroll + scrollbarThickness, fillPaint);
			}
		}
		canvas.drawRect(0, 0, trayWidth, trayHeight, borderPaint);
    }
	// --------------------------------------------------
    // Piece Management
    // --------------------------------------------------
    private void removePiece(PuzzlePiece piece) {
		visiblePieces.remove(piece);
		refresh();
    }
    private void setPieces(ArrayList<PuzzlePiece> pieces) {
		visiblePieces = pieces;
		scrollOffset = 0;
		refresh();
    }
    /** @return The piece at some coordinate or null if empty. */
    private PuzzlePiece pieceAt(int offset, float x, float y) {
		int count = visiblePieces.size();
		int slot = padding * 2 + slotSize;
		x -= originX;
		y -= originY;
		if (horizontal) {
			for (int i = 0; i < count; i++) {
				int right = offset + slot;
				if (right < 0) {
					offset += slot;
					continue;
				}
				if (offset > trayWidth) {
					break;
				}
				if (x > offset && x < right && y > 0 && y < trayHeight) {
					PuzzlePiece piece = visiblePieces.get(i);
					piece.originalRow = i; // Set to know position in pieces tray
					return piece;
				}
				offset += slot;
			}
		} else {
			for (int i = 0; i < count; i++) {
				int bottom = offset + slot;
				if (bottom < 0) {
					offset += slot;
					continue;
				}
				if (offset > trayHeight) {
					break;
				}
				if (x > 0 && x < trayWidth && y > offset && y < bottom) {
					PuzzlePiece piece = visiblePieces.get(i);
					piece.originalRow = i; // Set to know position in pieces tray
					return piece;
				}
				offset += slot;
			}
		}
		return null;
    }
    private void refresh() {
		recalculateLayout();
		dirty = true;
    }
    /**
     * The slot side is the tray's short side minus both paddings. For example, a 300x60 tray at
     * density 1 has padding 3 and slot 54; ten pieces give contentWidth 600, scrollScale 0.5, a
     * 150 px thumb and a 3 px bar. When the content fits, the bar stays zero, which hides it.
     */
    private void recalculateLayout() {
    	scrollbarLength = 0;
    	scrollbarThickness = 0;
    	
		int padded = padding * 2;
		int count = visiblePieces.size();
		if (horizontal) {
			slotSize = trayHeight - padded;
			contentWidth = padded * count + slotSize * count;
			contentHeight = trayHeight;
			if (contentWidth > trayWidth) {
				scrollScale = (float)trayWidth / (float)contentWidth;
				scrollbarLength = (int)(trayWidth * scrollScale);
				scrollbarThickness = (int)(3 * density);
			}
		} else { // Vertical
			slotSize = trayWidth - padded;
			contentWidth = trayWidth;
			contentHeight = padded * count + slotSize * count;
			if (contentHeight > trayHeight) {
				scrollScale = (float)trayHeight / (float)contentHeight;
				scrollbarLength = (int)(3 * density);
				scrollbarThickness = (int)(trayHeight * scrollScale);
			}
		}
    }
	// Animation update (fling); returns 1 when the tray changed, 0 otherwise
	public int updateFling(long elapsedMillis) {
		int res = 0;
		if (!dragging)	{
			// Scroll back to the start
			if ( scrollOffset > 0 )	{
				scrollOffset = (int)(scrollOffset - ( elapsedMillis / 1000.0 * 300 ));
				if ( scrollOffset < 0 ) {
					scrollOffset = 0;
				}
				dirty = true;
				res = 1;
			}
			else {
		        // limit the scroll
				int maxScroll = -(contentWidth - trayWidth);
				if (!horizontal) maxScroll = -(contentHeight - trayHeight);
	            if( scrollOffset < 0 && scrollOffset < maxScroll ) {
	                scrollOffset = (int)(scrollOffset + ( elapsedMillis / 1000.0 * 300 ));
	                if( scrollOffset > 0 ) {
	                    scrollOffset = 0;
	                }
					dirty = true;
					res = 1;
				}
			}
		}
		if ( flingVelocityX != 0 ) {
        }
		if ( flingVelocityY != 0 ) {
			
		}
		// The return value is 1 when the offset changed this frame, so the caller knows a redraw
		// is due.
		return res;
	}
	// --------------------------------------------------
    // Public Methods
    // --------------------------------------------------
    /** Remove all pieces */
    public void clear() {
		pieces.clear();
		trayPieces.clear();
		// Switches back to the unfiltered list. The scrollbar is zeroed here directly because the
		// layout is not recalculated.
		visiblePieces = pieces;
		scrollOffset = 0;
		scrollbarLength = 0;
		scrollbarThickness = 0;
		dirty = true;
    }
    public void draw(Canvas canvas2) {
		if (visible) {
			if (dirty) {
				drawPieces(scrollOffset);
				dirty = false;
			}
			canvas2.drawBitmap(buffer, originX, originY, null);
		}
    }
    /** Sets the callback for pieces dragged out of the tray. */
    public void setListener(DropListener listener) {
		this.listener = listener;
    }
    /** Adds a piece to the tray at a random position. */
    public void addPiece(PuzzlePiece piece, boolean animate) {
		int slot = 0; // First slot when the tray is empty
		int count = visiblePieces.size();
		if (count > 0) {
			slot = random.nextInt(count);
		}
		visiblePieces.add(slot, piece);
		if (animate) {
			refresh();
		}
    }
    /** When on, show only the pieces matching the board's filter; otherwise show all. */
    public void setFilter(boolean on) {
		if (on) {
		    trayPieces.clear();
			for (PuzzlePiece piece : visiblePieces) {
				if (board.isVisibleInPreview(piece)) {
					trayPieces.add(piece);
				}
			}
			for (PuzzlePiece piece : trayPieces) {
				pieces.remove(piece);
			}
			setPieces(trayPieces);
		} else { // Un-filtered
			for (PuzzlePiece piece : trayPieces) {
				pieces.add(piece);
			}
			setPieces(pieces);
		}
    }
    /** Enable or disable display of the tray */
    public void setVisible(boolean state) {
    	// refresh also marks the buffer dirty, so a tray that is shown again redraws from current
    	// state.
    	visible =  state;
		refresh();
    }
    /** Returns True if the x, y position is outside the tray bounds */
	public boolean isOutside(float x, float y) {
		return (x < originX) || (y < originY) || (x > endX)	|| (y > endY);
	}
    /** Returns true if touch was used. */
	/*
	 * Touch behavior
	 * + DOWN - When x,y is inside tray boundary, a dragging piece is chosen
	 * + DOWN - When dragging piece is null, dragging is OFF
	 * + MOVE - When x,y slide out of tray boundary, notify the drop listener
	 * + MOVE - Otherwise do scrolling
	 * */
    public boolean onTouch(int action, float x, float y) {
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// save for MotionEvent.ACTION_UP
			if (!isOutside(x, y)) {
				// Touches on padding or empty space return false, so the caller may route them
				// elsewhere.
				draggedPiece = pieceAt(scrollOffset, x, y);
				if (draggedPiece != null) {
					dragging = true;
					touchDownX = x;
					touchDownY = y;
					touchDownTime = System.currentTimeMillis();
				} else {
					return false;
				}
			}
			else {
				return false;
			}
			break;
		case MotionEvent.ACTION_UP:
	        if( dragging ) {
	            if ( draggedPiece == null || !isOutside(x, y) ) {
	                long duration = System.currentTimeMillis() - touchDownTime;
	                // Only the velocity is computed: the distance from the last recorded move
	                // point divided by milliseconds since the down event.
	                flingVelocityX = (x - touchDownX) / duration;
	                flingVelocityY = (y - touchDownY) / duration;
	                Log.d( "PiecesTray", "xSpeed:" + flingVelocityX + " ySpeed:" + flingVelocityY );
	            }
	            dragging = false;
	            draggedPiece = null;
	        } else {
	        	return false;
	        }
			break;
		case MotionEvent.ACTION_MOVE:
            if( dragging ) {
                // The drop is reported with screen coordinates as soon as the finger leaves the
                // tray, before the finger lifts. The piece is then removed and the drag ends, so
                // later moves are not consumed.
                if ( draggedPiece != null && isOutside(x,y) ) {
                    if ( listener != null ) {
                        listener.onPieceDropped(draggedPiece, x, y);
                    }
                    removePiece(draggedPiece);
                    dragging = false;
                    draggedPiece = null;
                }
                else {
                    int newScrollOffset;

                    if (horizontal) {
                        // The delta is taken from the previous event, and touchDownX and
                        // touchDownY are reset below, so scrolling accumulates step by step.
                        newScrollOffset = scrollOffset + (int) (x - touchDownX);
                    } else {
                        newScrollOffset = scrollOffset + (int) (y - touchDownY);
                    }
                    // limit scrolling
                    if (newScrollOffset > 100) {
                        newScrollOffset = 100;
                    } else {
                        int maxScrollOffset = -100;
                        if (horizontal) {
                            if (contentWidth > trayWidth) {
                                // With contentWidth 600 and trayWidth 300 the limit is -400; with
                                // content that fits it stays at -100.
                                maxScrollOffset = -(contentWidth - trayWidth) - 100;
                            }
                        } else {
                            if (contentHeight > trayHeight) {
                                maxScrollOffset = -(contentHeight - trayHeight) - 100;
                            }
                        }
                        if (newScrollOffset < maxScrollOffset) {
                            newScrollOffset = maxScrollOffset;
                        }
                    }
                    scrollOffset = newScrollOffset;
                    touchDownX = x;
                    touchDownY = y;
                    dirty = true;
                }
            }
            else {
            	return false;
            }

			break;
		}
		return true;
    }
    /** Adds a piece at the specified location. Always returns true. */
	public boolean dropPiece(PuzzlePiece piece, float x, float y) {
		// Position in Pieces Tray
		int index = -1;
		// A hit in the first half of a slot inserts before that piece, and any other hit inserts
		// after it. A point over no piece appends at the end. The layout is recalculated even
		// though the scroll offset is kept.
		PuzzlePiece released = pieceAt(scrollOffset, x, y);
		if (released!=null)	{
			int row = released.originalRow;
			if (isOnSlot(row,x,y)) index = row;
			else index = row+1;
		}
		if (index==-1)	{
			visiblePieces.add(piece);
		}
		else {
			visiblePieces.add(index, piece);
		}
		recalculateLayout();
		dirty = true;
		return true;
	}
	public void recycle() {
		visiblePieces.clear();
		// The buffer is null afterwards, so the tray must not be drawn again.
		buffer.recycle();
		buffer = null;
	}
	/**
	 * Returns true if x, y lies in the first half of the specified pieces tray slot.
	 */
	public boolean isOnSlot(int slot, float x, float y)	{
		boolean ret = false;
		x -= originX;
		y -= originY;
		int slotWidth = padding * 2 + slotSize;
		if (horizontal) {
			// Slots are measured from the scrolled tray origin at the same pitch used by pieceAt.
			int left = slot*slotWidth + scrollOffset;
			// With pitch 60 and offset 0, slot 2 spans 120 to 180, and only a local x strictly
			// between 120 and 150 counts.
			int midPoint = left + (slotWidth/2);
			if (x > left && x < midPoint
				&& y > 0 && y < trayHeight) {
				ret = true;
			}
		} else { // Vertical
			int top = slot*slotWidth + scrollOffset;
			int midPoint = top + (slotWidth/2);
			if (x > 0 && x < trayWidth
					&& y > top && y < midPoint) {
				ret = true;
			}
		}
		return ret;
	}
}
