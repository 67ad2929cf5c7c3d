package com.melmetro.android.game.yopuzzle.panel;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.melmetro.android.game.yopuzzle.AlbumUrls;
import com.melmetro.android.game.yopuzzle.PuzzleActions;
import com.melmetro.android.game.yopuzzle.SoundManager;
import com.melmetro.android.game.yopuzzleKidsTurn.R;

/**
 * Completion panel for the last level. The view is inflated on the first populate() and reused
 * after that; showSubmitted() and showInvalid() need populate() to have run first.
 */
public class MasterNamePanel {
	private View view;
	private Context context;
	private Handler handler;
	private PuzzleActions actions;
	
	private final int pageNameEntry = 0;
	private final int pageSubmitting = 1;
	private final int pageSubmitted = 2; 
	private final int pageInvalid = 3;
	
	public View getView() {
		return view;
	}
	
	public MasterNamePanel(Context c, Handler handler, PuzzleActions actions) {
		this.context = c;
		this.actions = actions;
		this.handler = handler;
	}
	
	/**
	 * Listeners are bound again on every call. The name flipper and the Submit button are only set
	 * up when isNewTopScore is true.
	 */
	public void populate(boolean isNewTopScore) {
		if(this.view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.view = inflater.inflate(R.layout.level_all_done, null, false);
		}
		view.setFocusable(false);
		view.setFocusableInTouchMode(false);
		view.setClickable(true);
		
		Button b = view.findViewById(R.id.BtnClose);
		if(b != null) {
			b.setOnClickListener(clickListener);
		}
		b = view.findViewById(R.id.BtnRateGame);
		if(b != null) {
			b.setOnClickListener(clickListener);
		}
		b = view.findViewById(R.id.BtnMoreGame);
		if(b != null) {
			b.setOnClickListener(clickListener);
		}
		
		if(isNewTopScore) {
			b = view.findViewById(R.id.BtnSubmit);
			if(b != null) {
				b.setVisibility(View.VISIBLE);
				b.setOnClickListener(clickListener);
			}
			ViewFlipper vf = view.findViewById(R.id.MasterFlipper);
			vf.setVisibility(View.VISIBLE);
			// Starts on the name-entry page. If an account name is known, it switches to child 1
			// and submits straight away, so Submit never needs a click. Otherwise the name box
			// shows the stored player name.
			vf.setDisplayedChild(pageNameEntry);
			EditText name = view.findViewById(R.id.EnterMasterName);
			String accountName = AlbumUrls.getAccountName(context);
			if(accountName != null) {
				vf.setDisplayedChild(pageSubmitting);
				actions.submitScore(accountName, handler);
			}
			else {
				name.setVisibility(View.VISIBLE);
				name.setText(actions.store.playerName);
			}
		}
	}
	public void showSubmitted() {
		ViewFlipper vf = view.findViewById(R.id.MasterFlipper);
		vf.setDisplayedChild(pageSubmitted);
	}
	/**
	 * Shows the name box and Submit again after onClick hid them, so the player can retry with
	 * another name.
	 */
	public void showInvalid() {
		ViewFlipper vf = view.findViewById(R.id.MasterFlipper);
		vf.setDisplayedChild(pageInvalid);
		view.findViewById(R.id.EnterMasterName).setVisibility(View.VISIBLE);
		Button b = view.findViewById(R.id.BtnSubmit);
		b.setVisibility(View.VISIBLE);
	}
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.BtnSubmit:
				EditText name = view.findViewById(R.id.EnterMasterName);
				String  s = name.getText().toString();
				if(s != null) 
					s = s.trim();
				if(s != null && s.length() != 0) {
					// Names must be 3 to 30 characters after trimming. For example, "  ab " trims
					// to "ab", which is 2 characters and is rejected.
					if(s.length() < 3 || s.length() > 30) {
						Toast.makeText(context, R.string.text_invalid_name, Toast.LENGTH_SHORT).show();						
					}
					else {
						ViewFlipper vf = view.findViewById(R.id.MasterFlipper);
						vf.setDisplayedChild(pageSubmitting);
						// Hiding Submit blocks a second send until showInvalid() makes it visible
						// again, together with the name box.
						v.setVisibility(View.GONE);
						name.setVisibility(View.GONE);
						actions.submitScore(s, handler);
					}
				}
				else {
					Toast.makeText(context, R.string.text_no_name, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.BtnRateGame:
				handler.sendEmptyMessage(25);
				break;
			case R.id.BtnMoreGame:
				handler.sendEmptyMessage(20);
				break;
			case R.id.BtnClose:
				handler.sendEmptyMessage(27);
				break;
			default:
				break;
			}
			// Plays for every click, including rejected names and ids that no case handles.
			SoundManager.getInstance(context).playClickSound();
		}
	};
}
