/*
 * Shows the device's image buckets in a grid, then the photos of one bucket, and passes a chosen
 * photo to the game through the JS bridge. The constructor starts an AlbumsLoadTask; tapping an
 * album runs openAlbum, which starts an AlbumPhotosTask; that task's first "back" item calls
 * showAlbums, which returns to the album list. Each switch cancels currentTask, clears the adapter
 * and starts a fresh task, and the tasks reach the adapter only through addItem, which posts each
 * item to the main thread. Thumbnails are decoded on background threads into the shared
 * BitmapCache. An AsyncThumbnailDrawable on each ImageView records which load currently owns that
 * view.
 */
package com.melmetro.android.game.yopuzzle.panel;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmetro.android.game.yopuzzle.AlbumInfo;
import com.melmetro.android.game.yopuzzle.GameJsBridge;
import com.melmetro.android.game.yopuzzle.util.BitmapCache;
import com.melmetro.android.game.yopuzzle.util.BitmapHelper;
import com.melmetro.android.game.yopuzzle.util.MediaQuery;
import com.melmetro.android.game.yopuzzleKidsTurn.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The view that displays a gallery with albums and photos
 */
public class GalleryView {
	private Context context;
	private ContentResolver resolver;
	private Resources resources;
	private BitmapCache imageCache;
	/**
	 * Drawn while a thumbnail is still decoding; onDestroy recycles it and sets it to null.
	 */
	private Bitmap placeholderBitmap = null;
	/**
	 * The single album or photo list task whose items fill the adapter; it is cancelled before a
	 * replacement starts.
	 */
	private AsyncTask currentTask = null;
	/**
	 * Bound to the main looper so that items built on task threads are added to the adapter's list
	 * on the main thread.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper());
	private GameJsBridge bridge;
	private View rootView;
	
	private GridView gridView;
	private AlbumAdapter adapter;
	private TextView albumNameView;
	
	/**
	 * kind 0 is the back entry (fixed icon, returns to albums); kind 1 is an album whose source is
	 * its AlbumInfo; kind 2 is a photo whose position is its 1-based index in the bucket, e.g. the
	 * third photo has position 3.
	 */
	private class AlbumItem {
		public int position;
		public String title;
		public int kind;
		public String path;
		public Object source;
	}
	
	private class AlbumAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		
		/**
		 * Changed only on the main thread, through clearItems and the runnables posted by addItem.
		 */
		private ArrayList<AlbumItem> items;
		
		private class AlbumViewHolder {
			ImageView icon;
			TextView title;
		}
		
		public AlbumAdapter(Context ct) {
			context = ct;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			items = new ArrayList<AlbumItem>();
		}
		
		/**
		 * Notifies at once so the grid never indexes items that have already been removed.
		 */
		public void clearItems() {
			items.clear();
			this.notifyDataSetChanged();
		}
		
		/**
		 * Does not notify; the task's next progress update or onPostExecute refreshes the grid.
		 */
		public void addItem(AlbumItem item) {
			items.add(item);
		}
	
		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public Object getItem(int position) {
			return items.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AlbumViewHolder holder;
			
			if (convertView == null) {
				holder = new AlbumViewHolder();
				convertView = inflater.inflate(R.layout.user_albums_item, null, false);
				
				holder.icon = convertView.findViewById(R.id.album_icon);
				holder.title = convertView.findViewById(R.id.album_title);
				
				convertView.setTag(holder);
			}
			else {
				holder = (AlbumViewHolder) convertView.getTag();
			}
			// Recycled rows are rebound here, so both the icon and the title are set on every
			// call; title is null for photos.
			final AlbumItem item = items.get(position);
			if (item.kind == 0) {
				holder.icon.setImageResource(R.drawable.ico_back);
			}
			else {
				// May only show the placeholder now and set the real bitmap when the decode
				// finishes.
				loadThumbnail(item.path, holder.icon);
			}
			holder.title.setText(item.title);
			
			return convertView;
		}
	}
	
	/**
	 * Decodes one file's thumbnail and holds the ImageView weakly, so a pending task does not keep
	 * a discarded row alive.
	 */
	class ThumbnailLoadTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private String path = null;
		
		public ThumbnailLoadTask(String path, ImageView iv) {
			this.path = path;
			imageViewReference = new WeakReference<ImageView>(iv);
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			// The file is decoded to a 210 by 210 bound. The result is cached even if the task was
			// cancelled, so a later row showing the same path gets a cache hit.
			Bitmap bm = BitmapHelper.decodeScaledFile(path, true, 210, 210);
			if (bm != null) {
				imageCache.put(path, bm);
			}
			return bm;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// A cancelled task's bitmap is dropped here but stays in the cache.
			if (isCancelled()) {
				result = null;
			}
			if (imageViewReference != null && result != null) {
				final ImageView iv = imageViewReference.get();
				// The bitmap is applied only if the view's drawable still names this task; a row
				// recycled for another path has a newer task, so it never receives this image.
				final ThumbnailLoadTask task = getTaskOf(iv);
				if (this == task && iv != null) {
					iv.setImageBitmap(result);
				}
			}
		}
	}
	
	/**
	 * Raw AsyncTask: the Object overrides forward to the typed overloads below.
	 */
	class AlbumsLoadTask extends AsyncTask {
		
		@Override
		protected Object doInBackground(Object[] params) {
			return loadAlbums(params);
		}
		
		protected Integer loadAlbums(Object... params) {
			int count = 0;
			int coverIndex;
			ArrayList<AlbumInfo> albums = MediaQuery.queryImageBuckets(resolver);
			// Returning 0 makes onPostExecute show the no-gallery toast.
			if( albums == null || albums.size() == 0) return count;
			
			//sort the buckets by name
			Collections.sort(albums, new Comparator<Object>() {
				private int compareByTitle(AlbumInfo src, AlbumInfo dest) {
					return src.title.compareTo(dest.title);
				}
				public int compare(Object obj1, Object obj2) {
					return compareByTitle((AlbumInfo)obj1, (AlbumInfo)obj2);
				}
			});
			
			// count starts at 1, so the result is the number of albums added plus one. For
			// example, three buckets with covers give 4; buckets with no covers give 1 and no
			// toast.
			count = 1;
			for(AlbumInfo album : albums) {
				//query the cover image of current bucket
				coverIndex = 1;
				String cover = MediaQuery.getBucketImagePath(resolver, album.title, coverIndex);
				// A bucket whose cover query returns null is left out of the grid.
				if(cover == null) continue;

				// Checked after the cover query and before the add, so a cancelled task adds no
				// more albums.
				if (isCancelled()) break;
				
				addItem(this, 0, album.title, 1, cover, album);
				publishProgress(new Integer[]{count});
				++count;
			}
			
			return count;
		}
		
		@Override
		protected void onProgressUpdate(Object[] values) {
			onProgressUpdate((Integer[])values);
		}
		
		protected void onProgressUpdate(Integer... progress) {
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Object result) {
			onPostExecute((Integer)result);
		}

		/**
		 * A result of 0 means no buckets were found at all, so the user sees the toast.
		 */
		protected void onPostExecute(Integer result) {
			if (result > 0) {
				if (!isCancelled()) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(context, R.string.no_gallery_found, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Expects params[0] to be the AlbumInfo of the bucket to open.
	 */
	class AlbumPhotosTask extends AsyncTask {
		
		@Override
		protected Object doInBackground(Object[] params) {
			return loadPhotos(params);
		}
		
		protected Integer loadPhotos(Object... params) {
			Integer count = null;
			int position;

			String goBack = resources.getString(R.string.text_back);
			// The back item is added before the query, so it appears even for an empty bucket.
			addItem(this, 0, goBack, 0, null, null);
			publishProgress(new Integer[]{0});
			
			AlbumInfo album = (AlbumInfo) params[0];
					
			//query all the files in current bucket
			ArrayList<String> photos = MediaQuery.queryBucketImages(resolver, album.title, 0, 0);
			// Returns null here; onPostExecute only checks cancellation, so the grid shows just
			// the back item.
			if(photos == null || photos.size() == 0) return count;
			// Stores the photo count on the shared AlbumInfo, which item clicks later pass to the
			// bridge.
			album.levelCount = photos.size();
			
			// Positions are 1-based because the back item occupies slot 0. Five photos get
			// positions 1 to 5, and the task returns 6.
			position = 1;
			for(String photo : photos) {
				if (isCancelled()) break;
				
				addItem(this, position, null, 2, photo, album);
				publishProgress(new Integer[]{position});
				++position;
			}
			return position;
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			onProgressUpdate((Integer[])values);
		}
		
		protected void onProgressUpdate(Integer... progress) {
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Object result) {
			onPostExecute((Integer)result);
		}
		
		protected void onPostExecute(Integer result) {
			if (!isCancelled()) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * resources, imageCache and placeholderBitmap are set before the first task starts, and that
	 * task is the only source of items whose rows would read them.
	 */
	public GalleryView(Context ct, View main, GameJsBridge bridge) {
		super();
		context = ct;
		this.bridge = bridge;
		rootView = main;

		resolver = context.getContentResolver();

		this.albumNameView = rootView.findViewById(R.id.tv_album_name);
		// The header reads gridView only when clicked, so assigning gridView afterwards is fine.
		this.albumNameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//album name is clicked, scroll to the first item
				gridView.smoothScrollToPosition(0);
			}
		});

		gridView = rootView.findViewById(R.id.user_gallery_grid);
		adapter = new AlbumAdapter(context);
		gridView.setAdapter(adapter);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				AlbumItem item = (AlbumItem) parent.getAdapter().getItem(position);
				
				switch (item.kind) {
				case 1:
					openAlbum(item.title, (AlbumInfo)item.source);
					break;
				case 2:
					//Make a puzzle from a picture through the js bridge
                    AlbumInfo album = (AlbumInfo)item.source;
                    // Passes the album, whose levelCount AlbumPhotosTask filled in, and the
                    // photo's 1-based position.
                    GalleryView.this.bridge.selected_external_gallery(album, item.position);

					break;
				case 0:
					showAlbums();
					break;
				}//end switch()
			}
		});
		
		resources = context.getResources();
		imageCache = new BitmapCache();
		placeholderBitmap = BitmapFactory.decodeResource(resources, R.drawable.ico_image_placeholder);

		//show all buckets with photos
		currentTask = new AlbumsLoadTask();
		currentTask.execute();
	}
	
	public void onResume() {
	}
	
	/**
	 * Cancelling first makes any still-queued addItem runnables skip their add before the list is
	 * cleared.
	 */
	public void onDestroy() {
		cancelCurrentTask();
		adapter.clearItems();
		imageCache.clear();
		if (placeholderBitmap != null && !placeholderBitmap.isRecycled()) {
			placeholderBitmap.recycle();
			placeholderBitmap = null;
		}
	}
	
	/**
	 * Called on the task's thread. The item joins the list on the UI thread, where the grid reads
	 * it, ahead of the progress that refreshes the grid; a task cancelled by then adds nothing.
	 */
	private void addItem(final AsyncTask task, int position, String title, int kind, String path, Object src) {
		final AlbumItem item = new AlbumItem();
		item.position = position;
		item.title = title;
		item.kind = kind;
		item.path = path;
		item.source = src;
		uiHandler.post(new Runnable() {
			public void run() {
				if (!task.isCancelled()) adapter.addItem(item);
			}
		});
	}
	
	/**
	 * A cache hit is shown directly. On a miss, a new task starts unless this view is already
	 * loading the same path. It runs on the thread pool, so thumbnails decode in parallel rather
	 * than queueing behind the list task started with execute().
	 */
	private void loadThumbnail(String path, ImageView iv) {
		
		Bitmap bm = imageCache.get(path);
		if (bm == null) {
			if (cancelPotentialWork(path, iv)) {
				ThumbnailLoadTask task = new ThumbnailLoadTask(path, iv);
				iv.setImageDrawable(new AsyncThumbnailDrawable(resources, placeholderBitmap, task));
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			}
		}
		else {
			iv.setImageBitmap(bm);
		}
	}
	
	/**
	 * Cancel, clear, then start: any items the old task has already posted are dropped because
	 * that task now reports cancelled.
	 */
	private void openAlbum(String title, AlbumInfo album) {
		cancelCurrentTask();
		adapter.clearItems();
		albumNameView.setText("\u21e7 " + title + " \u21e7");
		currentTask = new AlbumPhotosTask();
		currentTask.execute(album);
	}

	/**
	 * Returns null for a plain bitmap drawable (a cache hit or a finished load) or once the weakly
	 * held task is gone.
	 */
	private static ThumbnailLoadTask getTaskOf(ImageView iv) {
		if (iv != null) {
			final Drawable d = iv.getDrawable();
			if (d instanceof AsyncThumbnailDrawable) {
				final AsyncThumbnailDrawable ad = (AsyncThumbnailDrawable) d;
				return ad.getTask();
			}
		}
		return null;
	}
	
	/**
	 * true means a new load should start. For a view bound to a task for path A, asking for B
	 * cancels A and returns true; asking for A again returns false.
	 */
	private static boolean cancelPotentialWork(String path, ImageView iv) {
		final ThumbnailLoadTask task = getTaskOf(iv);
		
		if (task != null) {
			final String p = task.path;
			if (p == null || !p.equals(path)) {
				task.cancel(true);
			}
			else {
				//there already has a running task for current image, no need to re-load
				return false;
			}
		}
		return true;
	}
	
	private void cancelCurrentTask() {
		if (currentTask != null) {
			currentTask.cancel(true);
		}
	}
	
	/**
	 * Clears the album name header and reloads the bucket list from scratch.
	 */
	private void showAlbums() {
		cancelCurrentTask();
		adapter.clearItems();
		albumNameView.setText(null);
		currentTask = new AlbumsLoadTask();
		currentTask.execute();
	}
	
	/**
	 * Draws the placeholder while its task runs. It holds the task weakly so the drawable does not
	 * keep the task alive.
	 */
	static class AsyncThumbnailDrawable extends BitmapDrawable {
		private final WeakReference<ThumbnailLoadTask> taskReference;
		
		public AsyncThumbnailDrawable(Resources res, Bitmap placeholder, ThumbnailLoadTask task) {
			super(res, placeholder);
			taskReference = new WeakReference<ThumbnailLoadTask>(task);
		}
		
		public ThumbnailLoadTask getTask() {
			return taskReference.get();
		}
	}
}
