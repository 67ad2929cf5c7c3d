/*
 * Drives the game-selection screen inside an existing view. A gallery picks the game type, three
 * radio buttons pick the mode, and buttons start, tour, customize, go back or step the gallery.
 * The constructor wires the buttons to one shared click listener, creates the title text factory,
 * then fills the gallery and the mode title. Selection changes update the game title and the
 * Prev/Next enabled state. Choices leave the panel only as handler messages: Start sends a
 * CustomSettings object, Tour and Custom post a page request carrying the selected type, and Back
 * sends an empty message.
 */
package com.melmetro.android.game.yopuzzle.panel;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.melmetro.android.game.yopuzzle.CustomSettings;
import com.melmetro.android.game.yopuzzle.YoPuzzle;
import com.melmetro.android.game.yopuzzle.ImageAdapter;
import com.melmetro.android.game.yopuzzle.SoundManager;
import com.melmetro.android.game.yopuzzleKidsTurn.R;

public class GameSelectPanel {
	private TextSwitcher gameTitle;
	private TextSwitcher modeTitle;
	
	private String[] gameTypeNames = null;
	private String[] modeNames = null;
	private Gallery gallery;
	
	private ViewSwitcher.ViewFactory viewFactory;
	private final Handler handler;
	private int mode;
	private Button startButton;
	private Button customButton;
	private Button prevButton;
	private Button nextButton;
	
	private final SoundManager soundManager;
	
	/**
	 * Maps gallery position to game type, so position 0 is type 6 and position 1 is type 1. Each
	 * value is also used as a 1-based index into the game_type names.
	 */
	public final static int[] gameTypeIds = {
		6, 
		1, 
		2, 
		3, 
		4, 
		5, 
		7, 
		8 
	};
	
	public GameSelectPanel(final Context context, View view, Handler h) {
		this.handler = h;
		soundManager = SoundManager.getInstance(context);
		ImageButton tourButton = view.findViewById(R.id.BtnTour);
		tourButton.setOnClickListener(clickListener);
		Button btn = view.findViewById(R.id.BtnGameBack);
		// Back is the only button looked up with a null check, so the layout may leave it out. The
		// other buttons are used directly.
		if(btn != null) {
			btn.setOnClickListener(clickListener);
		}
		btn = view.findViewById(R.id.BtnStartPlay);
		btn.setOnClickListener(clickListener);
		startButton = btn;
		
		btn = view.findViewById(R.id.BtnCustomGame);
		btn.setOnClickListener(clickListener);
		customButton = btn;
		
		btn = view.findViewById(R.id.BtnGamePrev);
		btn.setOnClickListener(clickListener);
		prevButton = btn;
		
		btn = view.findViewById(R.id.BtnGameNext);
		btn.setOnClickListener(clickListener);
		nextButton = btn;
		
		// Created before initGameTypes and initModes because both hand it to their TextSwitchers
		// through setFactory.
		viewFactory = new ViewSwitcher.ViewFactory() {			
			@Override
			public View makeView() {
				TextView t = new TextView(context);
			    t.setTextAppearance(context, R.style.TitleText);
			    t.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			    return t;
			}
		};
		
		initGameTypes(context, view);
		initModes(context, view);
	}
	
	/**
	 * Fakes a D-pad key press so the Gallery scrolls one item and fires its own selection
	 * callback, which refreshes the title and the Prev/Next state. The returned position is the
	 * one after the move.
	 */
	private int moveGallery(Gallery g, boolean right) {
		g.onKeyDown((right ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT), new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));
		return g.getSelectedItemPosition();
	}
	private int getGameMode() {
		return mode;
	}
	/**
	 * The game type selected in the gallery; Start, Tour and Custom requests all use it.
	 */
	private int getGameType() {
		return gameTypeIds[gallery.getSelectedItemPosition()];
	}
	
	private void setMode(int v) {
		// Values of 3 or more are ignored, leaving the previous mode and title in place. Mode 2
		// swaps Start for the Custom button, and modes 0 and 1 show Start.
		if(v < 3) {
			mode = v;
			
			modeTitle.setText(modeNames[mode]);
			
			if(v == 2) {
				startButton.setVisibility(View.GONE);
				customButton.setVisibility(View.VISIBLE);
			}
			else {
				startButton.setVisibility(View.VISIBLE);
				customButton.setVisibility(View.GONE);
			}
		}		
	}
	
	private void initModes(Context context, View v) {
		modeNames = context.getResources().getStringArray(R.array.game_mode);
		modeTitle = v.findViewById(R.id.mode_title);
		modeTitle.setFactory(viewFactory);

		// Checks the radio button whose value is 0, then setMode(0) makes the title and buttons
		// match that checked button.
		bindRadioButtons(v, 
				new int[] {R.id.RbChallengeMode, R.id.RbKidMode, R.id.RbCustomMode},
				new int[] {0, 1, 2},
				0);
		setMode(0);
	}
	private void bindRadioButtons(View v, int[] rbIds, int[] rbValues, int selectValue) {
		// Ids and values are paired by index. If the arrays differ in length, nothing is bound at
		// all.
		if(rbIds.length == rbValues.length) {
			for (int i = 0; i < rbValues.length; i++) {
				RadioButton  r = v.findViewById(rbIds[i]);
				r.setOnClickListener(clickListener);
				if(rbValues[i] == selectValue) {
					r.setChecked(true);
				}
			}
		}
	}
	private void initGameTypes(final Context context, View v) {
		gameTypeNames = context.getResources().getStringArray(R.array.game_type);
		
		gameTitle = v.findViewById(R.id.game_title);
		gameTitle.setFactory(viewFactory);
		
		gallery = v.findViewById(R.id.game_gallery);
		
		int len = gameTypeIds.length;
		int[] resIds = new int[len];
		// gallery images are consecutive drawables
		int resBase = R.drawable.game_type;
		// For 8 types this yields resBase through resBase+7, one image per gallery position in
		// gameTypeIds order.
		for (int i = 0; i < len; i++) {
			resIds[i] = resBase + i;
		}
		ImageAdapter adapter = new ImageAdapter(context, resIds);
		adapter.setImageSize(100, 100);
        gallery.setAdapter(adapter);
        gallery.setClickable(true);
        gallery.setFocusable(true);
        gallery.setFocusableInTouchMode(true);
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				int gameType = GameSelectPanel.gameTypeIds[position];
				// Position 0 gives type 6, which is shown as gameTypeNames[5].
				gameTitle.setText(gameTypeNames[gameType - 1]);
				// With 8 items, Prev is disabled at position 0 and Next at position 7. At an end,
				// the other button is enabled, as a fling may jump from one end to the other.
				if(position < 1) {
					// disable prev button
					prevButton.setEnabled(false);
					nextButton.setEnabled(true);
				}
				else if(position > (GameSelectPanel.gameTypeIds.length - 2)){
					// disable next button
					nextButton.setEnabled(false);
					prevButton.setEnabled(true);
				}
				else {
					prevButton.setEnabled(true);
					nextButton.setEnabled(true);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping an item only plays the sound here. Choosing the type relies on the
				// selection callback.
				soundManager.playClickSound();
			}
		});
	}
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// The sound plays before the switch, so every click makes it, including radio buttons
			// and unknown ids.
			soundManager.playClickSound();
			switch(id) {
			case R.id.BtnTour:
				YoPuzzle.postMessage(handler, 1, YoPuzzle.PAGE_TOUR, getGameType());
				break;
			case R.id.BtnStartPlay:
				// The new settings object carries only the selected type and mode. It travels as
				// the obj of a message with what 0.
				CustomSettings settings = new CustomSettings();
				settings.gameType = getGameType();
				settings.gameMode = getGameMode();
				Message m = new Message();
				m.what = 0;
				m.obj = settings;
				handler.sendMessage(m);
				break;
			case R.id.BtnCustomGame:
				YoPuzzle.postMessage(handler, 1, YoPuzzle.PAGE_CUSTOM, getGameType());
				break;
			case R.id.RbChallengeMode:
				setMode(0);
				break;
			case R.id.RbKidMode:
				setMode(1);
				break;
			case R.id.RbCustomMode:
				setMode(2);
				break;
			case R.id.BtnGameBack:
				handler.sendEmptyMessage(5);
				break;
			case R.id.BtnGamePrev:
				moveGallery(gallery, false);
				break;
			case R.id.BtnGameNext:
				moveGallery(gallery, true);
				break;
			default: break;
			}
		}
	};
}
