/*
 * Lists saved games, the ".yo" files in the app's files directory, in a grid with a thumbnail and
 * a text summary. User actions go to the owner's Handler as Messages: 17 with the PuzzleGame when
 * a game is tapped, 5 with null for main menu, and 18 with the file path after a confirmed delete.
 * The adapter stays empty until refresh() runs, which rescans the folder. getCount also switches
 * the empty-state text and main-menu button, so they follow every grid refresh.
 */
package com.melmetro.android.game.yopuzzle.panel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmetro.android.game.yopuzzle.AlertDialogHelper;
import com.melmetro.android.game.yopuzzle.PuzzleGame;
import com.melmetro.android.game.yopuzzle.album.AlbumSource;
import com.melmetro.android.game.yopuzzleKidsTurn.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * Helper class for showing and interacting with saved game list
 */
public class SavedGamesView {
	/**
	 * title and thumbnail are filled by reload(); the thumbnail belongs to the adapter, which
	 * recycles it.
	 */
	private class SavedGame {
		public PuzzleGame game;
		public String title;
		public Bitmap thumbnail;
	}
	
	private class SavedGamesAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		
		private ArrayList<SavedGame> games;

		/**
		 * Alternating row backgrounds: even positions get 0x80 alpha and odd positions 0x60, e.g.
		 * position 3 uses colors[1].
		 */
		private int colors[] = {0x80FFFFFF,0x60FFFFFF};
		
		class SavedGameViewHolder {
			public ImageView icon;
			public TextView title;
			public ImageButton infoButton;
		}
		
		public SavedGamesAdapter(Context ct) {
			context = ct;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			games = new ArrayList<SavedGame>();
		}
	
		/**
		 * Find out all the saved game files under specified folder
		 * @param result list that receives the loaded games
		 * @param folder folder to scan
		 */
		private void scanSaveFiles(ArrayList<SavedGame> result, File folder) {
			if (folder == null) return;
			//list the saved game files in the folder
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return filename.endsWith(".yo");
				}
			};
			String files[] = folder.list(filter);
			// File.list returns null when the folder is not a directory or cannot be read.
			if (files == null) return;
			String home = folder.getAbsolutePath();
			int count = files.length;
			for (int i = 0; i < count; i++) {
				String filepath = home + File.separator + files[i];
				PuzzleGame game = new PuzzleGame(context);
				if (game.load(filepath)) {
					SavedGame savedGame = new SavedGame();
					savedGame.game = game;
					result.add(savedGame);
				}
			}
		}
		
		/**
		 * Leaves the list empty; the grid shows this only after a notify.
		 */
		public void recycleThumbnails() {
			for (SavedGame g : games) {
				if (g.thumbnail != null) {
					g.thumbnail.recycle();
				}
			}
			games.clear();
		}
	
		/**
		 * Changes only the in-memory list; the file itself is left to the owner via message 18.
		 */
		public void removeGame(SavedGame g) {
			games.remove(g);
		}
		
		/**
		 * Already recycles first, so the extra recycleThumbnails call in refresh() finds an empty
		 * list.
		 */
		public void reload() {
			recycleThumbnails();
			File loadPath = context.getFilesDir();
			scanSaveFiles(games, loadPath);
			
			Resources res = context.getResources();
			String[] gameTypes = res.getStringArray(R.array.game_type);
			String[] gameModes = res.getStringArray(R.array.game_mode);
			String textGame = res.getString(R.string.text_game);
			String textTheme = res.getString(R.string.text_theme);
			String textLevel= res.getString(R.string.text_level);
			String textMode = res.getString(R.string.text_mode);
			
			//string format: Game:<$gameType>\nMode:<$gameMode>\nTheme:<$theme>\nLevel:$level  $time
			for (SavedGame g : games) {
				PuzzleGame info = g.game;
				// info.game is 1-based (1 picks gameTypes[0]) while gameMode indexes gameModes
				// directly.
				String gameType = gameTypes[info.game - 1];
				String theme = info.album.title;
				String gameMode = gameModes[info.gameMode];
				
				Time time = new Time();
				// Time.set(long) takes milliseconds, and format3339(false) renders a full RFC 3339
				// date and time.
				time.set(info.timeStamp);
				
				g.title = String.format("%s%s\n%s%s\n%s%s\n%s%d  %s", textGame, gameType,
						textMode, gameMode,
						textTheme, theme, 
						textLevel, info.currentLevel, 
						time.format3339(false));
				
				try {
					// Any failure here is caught, so the game stays listed with its title and a
					// null thumbnail.
					FileInputStream is = new FileInputStream(info.getThumbnailPattern());
					Bitmap bm = BitmapFactory.decodeStream(is);
					if (bm != null) {
						int w = bm.getWidth();
						int h = bm.getHeight();
						// Landscape thumbnails are turned 90 degrees, e.g. 200x120 becomes
						// 120x200; the rotated copy is a new bitmap, so the original is recycled.
						if (w > h) {
							//rotate the thumbnail if original image is landscape
							Matrix matrix = new Matrix();
							matrix.postRotate(90.0f);
							g.thumbnail = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, true);
							bm.recycle();
						}
						else {
							g.thumbnail = bm;
						}
					}
					is.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * The grid calls this on every refresh; a count of 0 shows the empty text and the
		 * main-menu button, and any games hide them.
		 */
		@Override
		public int getCount() {
			int count = games.size();
			
			TextView tv = mainView.findViewById(R.id.text_view);
			tv.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
			
			Button btn = mainView.findViewById(R.id.BtnMainMenu);
			btn.setVisibility(count > 0 ? View.GONE: View.VISIBLE);
			
			return count;
		}
		
		@Override
		public Object getItem(int position) {
			return games.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SavedGame g = games.get(position);
			
			SavedGameViewHolder holder;
			if (convertView == null) {
				holder = new SavedGameViewHolder();
				convertView = inflater.inflate(R.layout.load_game_item, null, false);
				
				holder.icon = convertView.findViewById(R.id.album_icon);
				holder.title = convertView.findViewById(R.id.album_title);
				holder.infoButton = convertView.findViewById(R.id.btn_info);
				
				convertView.setTag(holder);
			}
			else {
				holder = (SavedGameViewHolder) convertView.getTag();
			}
			holder.icon.setImageBitmap(g.thumbnail);
			holder.title.setText(g.title);
			// The tag carries the row's current game, so a recycled row's button opens the right
			// game.
			holder.infoButton.setTag(g);
			holder.infoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SavedGame g = (SavedGame) v.getTag();
					showGameInfo(g);
				}
			});
			
			convertView.setBackgroundColor(colors[position % colors.length]);
			
			return convertView;
		}
	}
	
	/**
	 * Hook function while click on info button
	 * @param g the saved game to describe
	 */
	private void showGameInfo(final SavedGame g) {
		// The message lines are score, time, current level over the album's level count, and
		// cached count over the same level count.
		AlbumSource album = AlbumSource.create(context, g.game.album);
		int cached = album.getCachedCount();
		int levels = album.getLevelCount();
		
		String trTotal = context.getString(R.string.text_total);
		int total = g.game.totalScore;
		String trTime = context.getString(R.string.text_time);
		int timeSpent = g.game.totalTime;
		String trLevel = context.getString(R.string.text_level);
		int level = g.game.currentLevel;
		String trCache = context.getString(R.string.text_cache);
		
		AlertDialogHelper.AlertDialogBuilder builder = new AlertDialogHelper.AlertDialogBuilder(context);
		builder.setTitle(context.getString(R.string.app_name))
		.setMessage(trTotal + total + "\n" + trTime + timeSpent + "\n" + trLevel + level + " / " + levels + "\n" + trCache + cached + " / " + levels)
		.setCancelable(true);
		
		builder.setPositiveButton(R.string.btn_delete);
		builder.setNegativeButton(R.string.btn_close);
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A which value of 2 is treated as the delete button; any other button just closes
				// the dialog.
				if(which == 2) {
					//Delete button clicked
					deleteGame(g);
				} 
			} 
		});
		builder.create(false).show();
	}
	
	/**
	 * Ask for confirmation, then remove the game from the list and notify the owner
	 * @param g the saved game to delete
	 */
	private void deleteGame(final SavedGame g) {
		AlertDialogHelper.AlertDialogBuilder builder = new AlertDialogHelper.AlertDialogBuilder(context);
		builder.setTitle(context.getString(R.string.app_name))
		.setMessage(context.getString(R.string.dlg_delete_msg))
		.setCancelable(false);
		
		// The dialog is not cancelable, so the user must pick yes or no.
		builder.setPositiveButton(android.R.string.yes);
		builder.setNegativeButton(android.R.string.no);
		
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == 2) {
					// The row is removed and the grid refreshed before the owner is told which
					// file to delete.
					adapter.removeGame(g);
					adapter.notifyDataSetChanged();
					
					//hand the saved file path to the owner
					sendMessage(g.game.filePath, 18);
				} 
			} 
		});
		builder.create(false).show();
	}
	
	/**
	 * Reload the saved games and refresh the list
	 */
	public void refresh() {
		// Reloads from disk, so games deleted by the owner or newly saved ones appear correctly.
		adapter.recycleThumbnails();
		adapter.reload();
		adapter.notifyDataSetChanged();
	}
	
	private Context context;

	private GridView gridView;
	private SavedGamesAdapter adapter;
	private View mainView;
	
	/**
	 * Activity owner of this object receives all the message
	 */
	private Handler handler;
	
	/**
	 * Only wires the grid and button; the list stays empty until refresh() is called.
	 */
	public SavedGamesView(Context ct, View mainView, Handler hdl) {
		context = ct;
		handler = hdl;
		this.mainView = mainView;

		gridView = this.mainView.findViewById(R.id.gridview_saved_games);
		adapter = new SavedGamesAdapter(context);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				SavedGame g = (SavedGame) parent.getAdapter().getItem(position);
				sendMessage(g.game, 17);
			}
		});
		Button button = this.mainView.findViewById(R.id.BtnMainMenu);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//back to main menu
				sendMessage(null, 5);
			}
		});
	}
	
	/**
	 * Release thumbnail bitmaps
	 */
	public void release() {
		// Recycles the thumbnails and empties the list but does not notify the grid.
		if (adapter != null) {
			adapter.recycleThumbnails();
		}
	}
			
	/**
	 * Send message back to the message queue who holds this object
	 */
	private void sendMessage(Object obj, int what) {
		Message msg = new Message();
		msg.obj = obj;
		msg.what = what;
		handler.sendMessage(msg);
	}
}
