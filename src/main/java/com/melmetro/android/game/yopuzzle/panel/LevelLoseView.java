/*
 * Wraps the level_lose layout: Retry sends message 15 and Main Menu sends -1 to the given handler,
 * and both play the click sound. getView returns null until inflate() has been called.
 */
package com.melmetro.android.game.yopuzzle.panel;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.melmetro.android.game.yopuzzle.SoundManager;
import com.melmetro.android.game.yopuzzleKidsTurn.R;

public class LevelLoseView {
	private Context context;
	private View view;
	
	private Handler handler;
	
	public LevelLoseView(Context ct, Handler hd) {
		context = ct;
		handler = hd;
	}
		
	public View getView() {
		return view;
	}
	
	/**
	 * Inflate the level-lose view once and hook up its buttons.
	 */
	public void inflate() {
		// The layout is inflated only on the first call; later calls reuse it and reattach the
		// listeners.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.level_lose, null, false);
		}
		
		// As a clickable view it consumes touches on its area, so they do not reach whatever lies
		// behind it.
		view.setFocusable(false);
		view.setFocusableInTouchMode(false);
		view.setClickable(true);
		
		Button btn = view.findViewById(R.id.BtnRetry);
		btn.setOnClickListener(clickListener);
		
		btn = view.findViewById(R.id.BtnMainMenu);
		btn.setOnClickListener(clickListener);
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.BtnRetry:
				handler.sendEmptyMessage(15);
				break;
			case R.id.BtnMainMenu:
				handler.sendEmptyMessage(-1);
				break;
			}
			SoundManager.getInstance(context).playClickSound();
		}
	};
}
