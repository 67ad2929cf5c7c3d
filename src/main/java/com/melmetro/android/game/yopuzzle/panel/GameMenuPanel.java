/*
 * Holds the in-game menu view. inflateMenu() inflates the layout once and attaches one shared
 * listener to every menu button it finds. That listener turns each click into an empty handler
 * message with a per-button code, then plays the click sound. The visibility and highlight setters
 * look buttons up in the same view, so inflateMenu() must have run before them. Buttons absent
 * from the layout are skipped by inflateMenu() and by each setter.
 */
package com.melmetro.android.game.yopuzzle.panel;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.melmetro.android.game.yopuzzle.SoundManager;
import com.melmetro.android.game.yopuzzleKidsTurn.R;

public class GameMenuPanel {
	private View view;
	private Context context;
	private Handler handler;
	
	public View getView() {
		return view;
	}
	
	public GameMenuPanel(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	
	/**
	 * Showing the highlight paints the button opaque white. Clearing it uses white with zero
	 * alpha, which leaves the background transparent. A null button is ignored.
	 */
	public void setButtonHighlight(Button b, boolean show) {
		if(b == null) return;
		
		if(show) {
			b.setBackgroundColor(Color.parseColor("#ffffffff"));
		}
		else {
			b.setBackgroundColor(Color.parseColor("#00ffffff"));
		}
	}
	public void setArrangeVisible(boolean show) {
		Button b = view.findViewById(R.id.BtnArrange);
		if(b != null) {
			// INVISIBLE keeps the button's space in the layout, so the other buttons do not shift
			// when it is hidden.
			b.setVisibility( show ? Button.VISIBLE : Button.INVISIBLE);
		}
	}
	
	public void inflateMenu() {
		// Inflating only on the first call keeps a single view, so repeated calls just rebind the
		// listeners on the same buttons.
		if(null == view) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.game_menu, null, false);
		}
		// A clickable root consumes touches that land on empty areas of the menu.
		view.setClickable(true);
		Button b = view.findViewById(R.id.BtnRestart);
		if(b != null) {
			b.setOnClickListener(clickListener);
		}
		b = view.findViewById(R.id.BtnMoreGame);
		if(b != null) {
			b.setOnClickListener(clickListener);
		}
		b = view.findViewById(R.id.BtnMainMenu);
		if(b != null) {
			b.setOnClickListener(clickListener);
		}
		b = view.findViewById(R.id.BtnPreview);
		if(b != null) {
			b.setOnClickListener(clickListener);
		}
		b = view.findViewById(R.id.BtnArrange);
		if(b != null) {
			b.setOnClickListener(clickListener);
		}
		
		b = view.findViewById(R.id.BtnBackground);
		if(b != null) {
			b.setOnClickListener(clickListener);
		}
		
		b = view.findViewById(R.id.BtnShowEdge);
		if(b != null) {
			b.setOnClickListener(clickListener);
		}
		
		b = view.findViewById(R.id.BtnSort);
		if(b != null) {
			b.setOnClickListener(clickListener);
		}
	}

	public void setShowEdgeVisible(boolean show) {
		Button b = view.findViewById(R.id.BtnShowEdge);
		if(b != null) {
			b.setVisibility( show ? Button.VISIBLE : Button.INVISIBLE);
		}
	}
	public void setSortVisible(boolean show) {
		Button b = view.findViewById(R.id.BtnSort);
		if(b != null) {
			b.setVisibility(show ? Button.VISIBLE: Button.INVISIBLE);
		}
	}
	public void setShowEdgeHighlight(boolean show) {
		Button b = view.findViewById(R.id.BtnShowEdge);
		setButtonHighlight(b, show);
	}

	
	
	/**
	 * Each known button id maps to its own message code.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			
			switch(id) {
			case R.id.BtnMoreGame:
				handler.sendEmptyMessage(20);
				break;
			case R.id.BtnRestart:
				handler.sendEmptyMessage(14);
				break;
			case R.id.BtnMainMenu:
				handler.sendEmptyMessage(-1);
				break;
			case R.id.BtnPreview:
				handler.sendEmptyMessage(21);
				break;
			case R.id.BtnArrange:
				handler.sendEmptyMessage(22);
				break;
			case R.id.BtnBackground:
				handler.sendEmptyMessage(26);
				break;
			case R.id.BtnShowEdge:
				handler.sendEmptyMessage(28);
				break;
			case R.id.BtnSort:
				handler.sendEmptyMessage(29);
				break;
			default:
				// Any other view id sends nothing, yet the click sound after the switch still
				// plays for every click.
				break;
			}
			SoundManager.getInstance(context).playClickSound();
		}
	};
}
