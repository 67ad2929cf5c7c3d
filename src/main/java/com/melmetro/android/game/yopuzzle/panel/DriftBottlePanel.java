/*
 * Builds one panel view on first use and flips it between two pages. show() resets it to the first
 * page and wires the main-menu button. showMessage() fills the message text and flips to the
 * second page. Both methods read the view, so show() has to run before showMessage(). The
 * main-menu click posts an empty message -1 to the shared handler and then plays the click sound.
 */
package com.melmetro.android.game.yopuzzle.panel;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melmetro.android.game.yopuzzle.SoundManager;
import com.melmetro.android.game.yopuzzleKidsTurn.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriftBottlePanel {
	private View view;
	private Context context;
	private Handler handler;
	/**
	 * Matches one lowercase open tag followed by its matching close tag, such as "<b>hi</b>".
	 * Without DOTALL, the pair must sit on a single line to match.
	 */
	private final Pattern htmlTagPattern = Pattern.compile("<([a-z][a-z0-9]*)\\b[^>]*>.*?</\\1>");
	
	public View getView() { return view; }
	
	public DriftBottlePanel(Context context, Handler handler) {
		this.context = context; this.handler = handler;
	}
	
	public void showMessage(String msg) {
		TextView textMessage = view.findViewById(R.id.TextBottleMsg);
		Matcher match = htmlTagPattern.matcher(msg);
		// A message like "a < b" finds no tag pair and stays plain text, while one containing "<a
		// href=...>go</a>" is rendered as HTML.
		if(match.find()) {
			//html
			textMessage.setText(Html.fromHtml(msg));
			// Without this movement method, links in the rendered HTML would not respond to taps.
			textMessage.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else {
			// no html
			textMessage.setText(msg);
		}
		
		ViewFlipper vf = view.findViewById(R.id.MasterFlipper);
		vf.setDisplayedChild(1);
	}
	
	public void show() {
		if(view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.drift_bottle, null, false);
		}
		
		view.setFocusable(false);
		view.setFocusableInTouchMode(false);
		view.setClickable(true);
		
		ViewFlipper vf = view.findViewById(R.id.MasterFlipper);
		vf.setDisplayedChild(0);
		
		Button btn = view.findViewById(R.id.BtnMainMenu);
		btn.setOnClickListener(clickListener);
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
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
