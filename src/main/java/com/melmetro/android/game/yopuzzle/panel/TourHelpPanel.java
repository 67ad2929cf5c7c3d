/*
 * Plays a short tour as a series of images in an ImageSwitcher. setTour() picks a run of
 * consecutive drawables for a tour id and shows the first one. Each tap on the switcher then
 * advances one frame. The tap after the last frame sends an empty message 5 to the handler once,
 * and later taps do nothing until setTour() resets the index. setTour() has to be called before
 * the first tap, since the tap handler reads the frame array.
 */
package com.melmetro.android.game.yopuzzle.panel;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.melmetro.android.game.yopuzzleKidsTurn.R;

public class TourHelpPanel {
	private int[] tourFrames;
	private ImageSwitcher imageSwitcher;
	private Context context;
	private int frameIndex;
	private Handler handler;
	private View rootView;
	
	public TourHelpPanel(Context context, View root, final Handler handler) {
		this.context = context;
		this.handler = handler;
		this.rootView = root;
		
		imageSwitcher = root.findViewById(R.id.game_help_imgswitcher);
		imageSwitcher.setFactory(frameFactory);
		imageSwitcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageSwitcher imgSwitch = (ImageSwitcher)v;
				frameIndex++;
				// With 3 frames, taps move the index to 1 and then 2. The third tap reaches 3 and
				// sends the message, and a fourth tap (index 4) matches neither branch.
				if(frameIndex < tourFrames.length) {
					imgSwitch.setImageResource(tourFrames[frameIndex]);
				}
				else if(frameIndex == tourFrames.length) {
					handler.sendEmptyMessage(5);
				}
			}
		});
	}
	
	public void setTour(int tourId) {
		int frameCount = 0; 
		int baseFrame = 0;
		tourFrames = null;
		// tour frames are consecutive drawables
		switch(tourId) {
		case 1:
			baseFrame = R.drawable.tour_fill01;
			frameCount = 4;
			break;
		case 2:
			baseFrame = R.drawable.tour_shuffle01;
			frameCount = 4;
			break;
		case 3:
			baseFrame = R.drawable.tour_freeswap01;
			frameCount = 3;
			break;
		case 4:
			baseFrame = R.drawable.tour_adjswap01;
			frameCount = 4;
			break;
		case 5:
			baseFrame = R.drawable.tour_turn01;
			frameCount = 3;
			break;
		case 6:
			baseFrame = R.drawable.tour_jigsaw01;
			frameCount = 4;
			break;
		case 7:
			baseFrame = R.drawable.tour_scale01;
			frameCount = 3;
			break;
		case 8:
			baseFrame = R.drawable.tour_rubik01;
			frameCount = 3;
			break;
		}
		// An id outside 1 to 8 leaves frameCount at 0. The array is then empty, and the shown
		// image and the index stay as they were.
		tourFrames = new int[frameCount];
		for (int i = 0; i < frameCount; i++) {
			tourFrames[i] = baseFrame + i;
		}
		if(tourFrames.length > 0) {
			imageSwitcher.setImageResource(tourFrames[0]);
			frameIndex = 0;
		}
	}
	
	private ViewSwitcher.ViewFactory frameFactory = new ViewSwitcher.ViewFactory() {
		@Override
		public View makeView() {
			ImageView imageView = new ImageView(context);
		    imageView.setBackgroundColor(Color.TRANSPARENT);
		    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		    // Each frame fills the switcher and is scaled to fit inside it without cropping.
		    imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
		            FrameLayout.LayoutParams.FILL_PARENT));
		    return imageView;
		}
	};
}
