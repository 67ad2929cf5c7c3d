/*
 * Shows the end-of-level panel. showDone() inflates the layout once, rebinds four buttons to one
 * listener, applies the save and wallpaper options, writes the score text and sets the Next
 * button. updateNextButton() can be called later to show or hide Next, but only after showDone()
 * has created the view. While the level is marked complete, it will not show Next. Each button
 * click becomes an empty handler message, followed by the click sound.
 */
package com.melmetro.android.game.yopuzzle.panel;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melmetro.android.game.yopuzzle.AppSettings;
import com.melmetro.android.game.yopuzzle.SoundManager;
import com.melmetro.android.game.yopuzzleKidsTurn.R;

public class LevelDonePanel {
	private Context context;
	private Handler handler;
	private AppSettings options;
	private View view;
	private boolean completed = false;
	
	public LevelDonePanel(Context context, Handler handler, AppSettings options) {
		this.context = context; 
		this.handler = handler; 
		this.options = options;
	}
	
	public View getView() { return view; }
	
	public void updateNextButton(boolean enable) {
		// Once a completed level is shown, a request to show Next is dropped, so Next stays
		// hidden. A request to hide it is always applied.
		if(completed && enable) return;
		
		Button b = view.findViewById(R.id.BtnNextLevel);
		b.setVisibility(enable ? View.VISIBLE: View.GONE);
	}
	
	public void showDone(boolean complete, int score, int totalScore) {
		this.completed = complete;
		if(view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated only once, so later calls reuse the same view and simply rebind and refresh
			// it.
			view = inflater.inflate(R.layout.level_done, null, false);
		}
		view.setFocusable(false);
		view.setFocusableInTouchMode(false);
		view.setClickable(true);
		
		Button b = view.findViewById(R.id.BtnSavePicture);
		if(b != null) {
			b.setOnClickListener(clickListener);
		}
		
		b = view.findViewById(R.id.BtnSetWallpaper);
		if(b != null) {
			b.setOnClickListener(clickListener);
		}
		b = view.findViewById(R.id.BtnNextLevel);
		if(b != null) {
			b.setOnClickListener(clickListener);
		}
		b = view.findViewById(R.id.BtnMainMenu);
		if(b != null) {
			b.setOnClickListener(clickListener);
		}
		
		view.findViewById(R.id.BtnSavePicture).setVisibility(options.savePictureEnabled ? View.VISIBLE : View.GONE); 
		view.findViewById(R.id.BtnSetWallpaper).setVisibility(options.wallpaperEnabled ? View.VISIBLE : View.GONE);
		
		TextView text = view.findViewById(R.id.TextDoneMsg);
		// For score 120 and total 900, this shows the score label with 120, a line break, then the
		// total label with 900.
		text.setText(context.getString(R.string.text_score) + score + "\n" + context.getString(R.string.text_total) + totalScore);
		
		// Passing !completed shows Next after an unfinished level and hides it after a completed
		// one.
		updateNextButton(!completed);
	}
	
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.BtnNextLevel:
				handler.sendEmptyMessage(16);
				break;
			case R.id.BtnSetWallpaper:
				handler.sendEmptyMessage(18);
				break;
			case R.id.BtnSavePicture:
				handler.sendEmptyMessage(17);				
				break;
			case R.id.BtnMainMenu:
				handler.sendEmptyMessage(-1);
				break;
			default:
				break;
			}
			SoundManager.getInstance(context).playClickSound();
		}
	};
}
