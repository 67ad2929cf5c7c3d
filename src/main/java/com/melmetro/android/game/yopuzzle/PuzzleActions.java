/*
 * Runs the game's side actions: saving the current picture to external storage, setting it as
 * wallpaper, fetching a server message and uploading the score. Results reach the caller only as
 * Handler messages with numeric what codes, so the caller's Handler must know those codes. The
 * network work runs on new plain threads, each retrying a fixed number of times through AlbumUrls
 * and reading the shared PuzzleGame state for album, level and score.
 */
package com.melmetro.android.game.yopuzzle;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.melmetro.android.game.yopuzzle.album.AlbumSource;
import com.melmetro.android.game.yopuzzle.util.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class PuzzleActions {
	
	private Context context;
    public PuzzleGame state;
    public AlbumSource catalog;
    public AppSettings store;
    
    /**
     * Settings are loaded here, so store already holds saved values before submitScore stores a
     * new player name.
     */
    PuzzleActions(Context context, PuzzleGame state, AlbumSource catalog) {
    	this.state = state;
    	this.catalog = catalog;
    	this.context = context;
    	
		store = new AppSettings(context);
		
		store.load();
    }
    
    /**
     * Returns at once; the reply arrives later as what 12 (arg1 = server err, obj = message text),
     * or as what 13 when every attempt failed.
     */
    public void fetchMessage(String url, Handler handler) {
    	ResponseFetchTask fetchTask = new ResponseFetchTask(url, handler);
    	(new Thread(fetchTask)).start();  
    }
    
    /**
     * Sends what 5 when the SD card is missing or writing fails, otherwise what 4 with the written
     * path in obj. The name comes from album title and current level, e.g. title Cats at level 3
     * gives Cats_3.jpg, so saving the same level again overwrites the earlier file.
     */
    public void saveToFavorites(Bitmap bitmap, Handler handler) {
    	
    	if(!StorageUtils.isSdCardAvailable()) {
    		handler.sendEmptyMessage(5);
    		return;
    	}
    	String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "YoPuzzle2/favorites/";
    	
		File file = new File(savePath);
		if (!file.exists()) {
			file.mkdirs();		    			
		}

		savePath = String.format("%s/%s_%d.jpg", savePath, state.album.title, state.currentLevel);
		try {
				FileOutputStream f = new FileOutputStream(savePath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, f);
			f.close();
		} catch (Exception e) {
			handler.sendEmptyMessage(5);
			return;
		}

		Message msg = new Message();
		msg.what = 4;
		msg.obj = savePath;
		handler.sendMessage(msg);
		
		// The picture is registered with the media store only after the caller has been told of
		// success.
		MediaScannerConnection.scanFile(context, new String[] { savePath }, null, null);
    }
    
    /**
     * A null bitmap sends no message at all; otherwise what 6 on success, or what 7 when
     * WallpaperManager throws.
     */
    public void setWallpaper(Bitmap bitmap, Handler handler) {
    	
    	if(bitmap != null) {
    		WallpaperManager wpManager = WallpaperManager.getInstance(context);
        	try {
        		wpManager.setBitmap(bitmap);
    		} catch(Exception e) {
    			handler.sendEmptyMessage(7);
    			return;
    		}
    		
    		handler.sendEmptyMessage(6);
    		
    	}
		
    }
    
    /**
     * True once currentLevel reaches the catalog's count, e.g. 10 levels and currentLevel 10 or
     * more; a count of 0 never counts as last.
     */
    public boolean isLastLevel() {
    	int levelSize = catalog.getLevelCount();
    	return levelSize > 0 && state.currentLevel >= levelSize;
    }
    
    public boolean isCustomMode() {
    	return state.kind == 2;
    }
    
    /**
     * Up to four attempts; a null reply, one of four characters or fewer, unparsable JSON or a
     * negative err moves on to the next try. The first reply with err >= 0 and a msg ends the
     * loop.
     */
    final class ResponseFetchTask implements Runnable {
    	private String url;
    	private Handler handler;
    	
    	ResponseFetchTask(String url, Handler handler) {
    		this.url = url;
    		this.handler = handler;
    	}
    	
    	@Override
		public void run() {
    		Message msg = null;
    		Handler dstHandler = handler;
    		AlbumUrls albumUrls = new AlbumUrls(PuzzleActions.this.context);
			for(int i=0; i<4; i++) {
				String resp = albumUrls.fetch(url);
				if(resp == null || resp.length() <= 4) {
					continue;
				}
				JSONObject json;
				try {
					json = new JSONObject(resp);
					int err = json.getInt("err");
					String message = json.getString("msg");
					if(message != null) {
						try {
							message = new String(message.getBytes(), "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							message = null;
						}
					}
					if (err >= 0 && message != null) {
						msg = new Message();
                    	msg.what = 12;
                        msg.arg1 = err;
                        msg.obj = message;
                        break;
					}
				} catch (JSONException e) { 
				}
			}
			
			// Exactly one message is sent per run.
			if(msg != null) {
				dstHandler.sendMessage(msg);
			} else {
				dstHandler.sendEmptyMessage(13);
			}
    	}
    	
    }
    
    
    public void submitScore(String playerName, Handler handler) {
    	// The player name is stored in the settings before the upload thread starts.
    	store.save(playerName);
    	ScoreUploadTask uploadTask = new ScoreUploadTask(playerName, handler);
    	(new Thread(uploadTask)).start();  
    }
    
    /**
     * Up to three attempts, stopping at the first that AlbumUrls reports as successful; each
     * attempt rereads state. Without custom settings all six layout values are sent as 0. Reports
     * what 10 on success, what 11 after three failures.
     */
    final class ScoreUploadTask implements Runnable {
    	private String playerName;
    	private Handler handler;
    	private boolean cancelled;
    	
    	ScoreUploadTask(String playerName, Handler handler) {
    		this.playerName = playerName;
    		this.handler = handler;
    		this.cancelled = false;
    	}
    	
    	@Override
		public void run() {

    		boolean httpOK = false;


    		AlbumUrls albumUrls = new AlbumUrls(PuzzleActions.this.context);

			for(int i=0; i<3; i++) {

				// state.album must be set, since its id is read on every attempt.
				AlbumInfo albumInfo = state.album;
				
				CustomSettings customSettings = state.customSettings;
				int rows = 0, cols = 0, shape = 0, rotation = 0, style = 0, distortion = 0;
				if(customSettings != null) {
					rows = customSettings.rows;
					cols = customSettings.cols;
					shape = customSettings.shape;
					rotation = customSettings.rotation;
					style = customSettings.style;
					distortion = customSettings.distortion;
				}
				
				httpOK = albumUrls.submitScore(albumInfo.id, state.game, state.gameMode, state.totalScore, state.totalTime, playerName,
						rows, cols, shape, rotation, style, distortion);
				if(httpOK)
					break;
			}

			if(!cancelled) {

				if(httpOK) {
					handler.sendEmptyMessage(10);
				} else {
					handler.sendEmptyMessage(11);
				}
			}

    	}
    }
    
    

}
