/*
 * Runs an image search screen: a keyword submitted by the button or by ENTER starts a fresh search
 * on a GoogleImageSearcher. Each found thumbnail is downloaded and appended to a
 * SearchImageAdapter shown in a grid, and reaching the grid's end asks the searcher for the next
 * page. Adapter changes caused by searcher callbacks are posted to rootView so they run on the UI
 * thread. Tapping a thumbnail sends the searcher, with the adapter and the tapped id, to the game
 * through the Handler as message 4. release() recycles the placeholder bitmap, so the controller
 * should not be used after it.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.melmetro.android.game.yopuzzle.util.Downloader;
import com.melmetro.android.game.yopuzzleKidsTurn.R;

import java.io.File;

public class ImageSearchController {
    
    /**
     * Set by each onImageFound; the scroll listener passes it to loadMore, and a new search
     * returns it to 0.
     */
    public int nextPage = 0;
    /**
     * Item count at the last next-page request; a new search clears it.
     */
    private int lastRequested = 0;
    private View rootView;
    private GridView gridView;
    private SearchImageAdapter adapter;
    private PuzzleBase searcher;
    private Handler handler;
    private EditText keywordEdit;
    private Context context;
    /**
     * Kept for failed downloads, which each get a copy, because clearItems recycles every item's
     * bitmap and must not recycle this one.
     */
    private final Bitmap brokenBitmap;

    ImageSearchController(Context context, View rootView, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.rootView = rootView;

        brokenBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.broken_img);

        gridView = this.rootView.findViewById(R.id.grid_thumb);
        adapter = new SearchImageAdapter(this.context);
        gridView.setAdapter(adapter);

        searcher = new GoogleImageSearcher();
        searcher.setListener(searchListener);

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state clears lastRequested, so scrolling again at the end
                // may retry at the same item count.
                lastRequested = 0;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // request the next page once the end of the grid is visible,
                // at most once per item count
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    // Only a repeat at the same count is blocked. Each added item or loading row
                    // raises totalItemCount, which allows another request. A refused request (a
                    // batch still running) does not count.
                    if (lastRequested < totalItemCount && loadMore(nextPage)) {
                        lastRequested = totalItemCount;
                    }
                }
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                SearchImageAdapter.ImageItem item = (SearchImageAdapter.ImageItem) adapter.getItem(position);
                // getItem returns null for the loading row past the last thumbnail, so tapping
                // that row does nothing.
                if (item != null) {
                    openImage(item.id);
                }
            }
        });

        Button btnSearch = this.rootView.findViewById(R.id.btn_search_image);
        btnSearch.setOnClickListener(searchClickListener);

        keywordEdit = this.rootView.findViewById(R.id.ed_keyword);

        keywordEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ENTER's key-down submits and is consumed; its key-up and all other keys
                // fall through to normal handling.
                if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    submitSearch();
                    return true;
                }
                return false;
            }
        });
    }

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_search_image:
                    submitSearch();
                    break;
            }
        }
    };

    private PuzzleBase.PuzzleListener searchListener = new PuzzleBase.PuzzleListener() {
        @Override
        public void onProgress(int current, int all) {
        }

        @Override
        public void onSearchEnd(int count) {
            // A count of 0 is what shows the no-more-results toast.
            final boolean noResult = count == 0;
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    // The searcher's total is also checked here, so the toast shows when this page
                    // brought nothing or when the whole search found nothing; the loading row is
                    // removed in every case.
                    boolean noImages = searcher.getResultCount() == 0;
                    adapter.setShowLoading(false);
                    if (noImages || noResult) {
                        Toast.makeText(context, R.string.no_more_search_result, Toast.LENGTH_SHORT).show();
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onImageFound(String thumbUrl, String pageUrl, int nextPage) {
            // Each result overwrites nextPage, and the same value becomes the item's id, which
            // openImage later gives the searcher as level.
            ImageSearchController.this.nextPage = nextPage;
            // The download runs on the calling thread, and the temporary file is deleted once
            // decoded. decodeFile may still give null, and that null is added as an item.
            File thumbFile = Downloader.downloadToTempFile(context, thumbUrl, "net-thumb", ".jpg");
            Bitmap thumb = null;
            if (thumbFile != null) {
                thumb = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
                postItem(thumb, nextPage);
                if (thumbFile != null)
                    thumbFile.delete();
            } else {
                // A failed download still adds an item, with its own copy of the placeholder.
                postItem(brokenBitmap.copy(brokenBitmap.getConfig(), false), nextPage);
            }
        }
    };

    /**
     * Found items arrive on the searcher's thread; they join the adapter on the UI thread, where
     * the grid reads it, and the grid is told at once.
     */
    private void postItem(final Bitmap bitmap, final int id) {
        rootView.post(new Runnable() {
            @Override
            public void run() {
                adapter.addItem(bitmap, id);
                notifyRunnable.run();
            }
        });
    }

    /**
     * One shared instance; it runs only from postItem's posted runnable, so the notify happens on
     * the UI thread.
     */
    private Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            adapter.notifyDataSetChanged();
        }
    };

    private boolean loadMore(int pageNum) {
        // The loading row appears only when searcher.requestPage accepts the page.
        if (!searcher.isFinished() && searcher.requestPage(pageNum)) {
            adapter.setShowLoading(true);
            return true;
        }
        return false;
    }

    private void startSearch(String keyword) {
        // The searcher is reset and old thumbnails are recycled before loading. The loading row
        // shows at once, and nextPage and lastRequested return to 0 so paging restarts for the new
        // keyword.
        searcher.reset();
        adapter.clearItems();
        adapter.setShowLoading(true);
        nextPage = 0;
        lastRequested = 0;
        searcher.load(keyword);
    }

    private void submitSearch() {
        String keyword = keywordEdit.getText().toString();
        startSearch(keyword);
        // hide input method
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(keywordEdit.getWindowToken(), 0);
    }

    private void openImage(int imageId) {
        String keyword = keywordEdit.getText().toString();

        // The searcher itself travels inside the AlbumInfo, with the tapped id as level and the
        // adapter attached. The keyword sits where other callers pass a cache key, and the count
        // is the searcher's result total.
        searcher.level = imageId;
        searcher.adapter = adapter;

        AlbumInfo album = new AlbumInfo("google", keyword, searcher.getResultCount(), 4, searcher);
        GameState gs = new GameState();
        gs.album = album;
        gs.mode = 0;

        Message msg = new Message();
        msg.what = 4;
        msg.obj = gs;
        handler.sendMessage(msg);
    }

    public void release() {
        searcher.reset();
        adapter.clearItems();
        // The placeholder is recycled only if it is not yet recycled, so a second release does not
        // recycle it twice.
        if (brokenBitmap != null && !brokenBitmap.isRecycled()) {
            brokenBitmap.recycle();
        }
    }
}
