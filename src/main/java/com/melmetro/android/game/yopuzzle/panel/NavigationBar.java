/*
 * Inflates the navigation_bar layout in the constructor and maps its buttons to empty handler
 * messages: close 5, settings 6, info 8 and refresh 20. Each click also plays the click sound. A
 * button missing from the layout is skipped, and hide and show toggle the whole bar.
 */
package com.melmetro.android.game.yopuzzle.panel;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.melmetro.android.game.yopuzzle.SoundManager;
import com.melmetro.android.game.yopuzzleKidsTurn.R;

public class NavigationBar {
	private final View view;
	
	private final Handler handler;
	private final Context context;
	
	public NavigationBar(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.navigation_bar, null, false);
		// The null checks let a layout omit any of the four buttons.
		if (view != null) {
			ImageButton btn = view.findViewById(R.id.btn_close);
			if (btn != null) {
				btn.setOnClickListener(clickListener);
			}
			btn = view.findViewById(R.id.btn_setting);
			if (btn != null) {
				btn.setOnClickListener(clickListener);
			}
			btn = view.findViewById(R.id.btn_info);
			if (btn != null) {
				btn.setOnClickListener(clickListener);
			}
			btn = view.findViewById(R.id.btn_refresh);
			if (btn != null) {
				btn.setOnClickListener(clickListener);
			}
		}
	}
	
	public View getView() {
		return view;
	}
	
	/**
	 * GONE also frees the button's space in the layout, unlike INVISIBLE.
	 */
	public void setRefreshVisible(boolean visible) {
		ImageButton btnRefresh = view.findViewById(R.id.btn_refresh);
		if (btnRefresh != null) {
			btnRefresh.setVisibility(visible ? View.VISIBLE: View.GONE);
		}
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_close:
				handler.sendEmptyMessage(5);
				break;
			case R.id.btn_setting:
				handler.sendEmptyMessage(6);
				break;
			case R.id.btn_info:
				//application information clicked
				handler.sendEmptyMessage(8);
				break;
			case R.id.btn_refresh:
				handler.sendEmptyMessage(20);
				break;
			}
			// The sound plays for any click, including an id that matches no case.
			SoundManager.getInstance(context).playClickSound();
		}
	};

	public void hide() {
		view.setVisibility(View.GONE);
	}
	
	public void show() {
		view.setVisibility(View.VISIBLE);
	}
}
