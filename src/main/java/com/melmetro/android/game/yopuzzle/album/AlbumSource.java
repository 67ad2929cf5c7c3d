/*
 * Picks a concrete loader from the album's source type and runs one background LoadThread per
 * source. That thread decodes the requested level, scales it to fit the requested size and posts
 * it to the caller's Handler, then may walk on to later levels. startLoading either retargets a
 * running thread that has the same level and key, or asks the old thread to quit and starts a new
 * one. The thread learns about level count, caching and preload support only through the
 * overridable methods at the bottom, whose defaults describe an album with no levels, no key and
 * no preloading.
 */
package com.melmetro.android.game.yopuzzle.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melmetro.android.game.yopuzzle.AlbumInfo;
import com.melmetro.android.game.yopuzzle.util.BitmapHelper;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Loads bitmaps for an album, with asynchronous preloading of the following levels.
 * Concrete sources implement provider-specific loading while the base class owns thread lifecycle,
 * progress messaging and source selection.
 */
public class AlbumSource {
    /**
     * Maps albumInfo.sourceType to a source; any other type returns null, so callers must handle a null
     * source.
     */
    public static AlbumSource create(Context context, AlbumInfo albumInfo) {
        AlbumSource source = null;
        switch(albumInfo.sourceType) {
            case 0: // bundled resources
                source = new ResourceSource(context);
                break;
            case 1: // favorites folder
                source = new FavoriteSource(context);
                break;
            case 2: // cached web album
                source = new WebSource(context, albumInfo);
                break;
            case 3: // content resolver album
                source = new ProviderSource(context, albumInfo);
                break;
            case 4: // remote puzzle album
                source = new NetSource(context, albumInfo);
                break;
            case 5: // bottle album
                source = new BottleSource(context, albumInfo);
                break;
            default:
                break;
        }
        return source;
    }

    /**
     * Subclasses decode a 1-based level. LoadThread calls this twice for each shown level: first
     * with inJustDecodeBounds set, so only options.outWidth and outHeight matter, then with
     * inSampleSize set for the real decode.
     */
    public Bitmap loadBitmap(int level, BitmapFactory.Options options) { return null; }

    private LoadThread loadThread = null;

    /**
     * This only flags the thread and drops the reference. A decode already running finishes, and a
     * bitmap it produces is recycled instead of sent.
     */
    public void stopLoading() {
        if (loadThread != null) {
            loadThread.requestQuit();
            loadThread = null;
        }
    }
    public void startLoading(int level, int width, int height, Handler handler) {
        // 8: album has no levels, 0: loading started
        if (getLevelCount() <= 0) {
            handler.sendEmptyMessage(8);
            return;
        }
        if (level <= 0) level = 1;
        handler.sendEmptyMessage(0);
        // A live thread is reused only when it is on the same level and has the same non-null
        // source key. Sources that keep the default getSourceKey therefore always get a fresh
        // thread.
        if (loadThread != null && loadThread.isAlive()) {
            String albumId = loadThread.getAlbumId();
            if (loadThread.getLevel() == level && albumId != null && albumId.equals(getSourceKey())) {
                loadThread.configure(handler, level, width, height);
                return;
            } else {
                loadThread.requestQuit();
                loadThread = null;
            }
        }
        loadThread = new LoadThread(this, getSourceKey());
        loadThread.configure(handler, level, width, height);
        loadThread.start();
    }
    /**
     * Worker that loads the target level and, when the source allows preloading, walks forward
     * through later levels. configure can run on another thread at any time, so the fields it
     * writes are guarded by dataLock and the quit flag by quitLock.
     */
    final class LoadThread extends Thread {
        private int level;
        private int targetLevel;
        private int width;
        private int height;
        private boolean quit = false;
        private AlbumSource source = null;
        private Handler handler = null;
        private String albumId;
        private Lock dataLock = new ReentrantLock();
        private Lock quitLock = new ReentrantLock();
        /**
         * Counts the passes that advanced level. The loop stops once this exceeds 10, so without
         * reconfiguration one thread handles the target plus at most ten further levels.
         */
        private int attempts = 0;
        /**
         * Set by configure; a pass that sees it set keeps level for the next pass, so a request
         * that arrived while that level was preloading is still delivered.
         */
        private boolean reconfigured = false;

        LoadThread(AlbumSource source, String albumId) {
            this.source = source;
            this.albumId = albumId;
        }
        /**
         * Holding dataLock keeps configure from swapping the handler in the middle of a send.
         */
        private void sendStatus(int what) {
            dataLock.lock();
            if (handler != null) {
                handler.sendEmptyMessage(what);
            }
            dataLock.unlock();
        }
        private void sendBitmap(Bitmap bmp) {
            dataLock.lock();
            if (handler != null) {
                Message msg = new Message();
                // 1: bitmap loaded
                msg.what = 1;
                msg.obj = bmp;
                handler.sendMessage(msg);
            }
            dataLock.unlock();
        }
        private boolean isQuitRequested() {
            boolean q;
            quitLock.lock();
            q = quit;
            quitLock.unlock();
            return q;
        }
        public int getLevel() { return level; }
        public void configure(Handler handler, int level, int width, int height) {
            dataLock.lock();
            this.width = width;
            this.height = height;
            this.handler = handler;
            this.targetLevel = level;
            // Setting both fields makes the next pass treat level as the target and decode it in
            // full instead of preloading it.
            this.level = level;
            this.reconfigured = true;
            dataLock.unlock();
        }
        public String getAlbumId() { return albumId; }
        public void requestQuit() {
            Log.d("AlbumSourceAdapter", String.format("[%d] Require to quit thread.", getId()));
            quitLock.lock();
            quit = true;
            quitLock.unlock();
        }
        @Override
        public void run() {
            Bitmap bmp;
            BitmapFactory.Options options;
            attempts = 0;
            while (true) {
                if (isQuitRequested()) {
                    Log.d("AlbumSourceAdapter", String.format("[%d] Required quit.", getId()));
                    break;
                }
                if (attempts > 10) {
                    Log.d("AlbumSourceAdapter", String.format("[%d] Reached max limit.", getId()));
                    break;
                }
                if (level > source.getLevelCount()) {
                    Log.d("AlbumSourceAdapter", String.format("[%d] All levels has loaded.", getId()));
                    break;
                }
                dataLock.lock();
                // Cleared before the work, so a configure call during this pass is seen when
                // deciding whether to advance.
                reconfigured = false;
                dataLock.unlock();
                if (level == targetLevel) {
                    Log.d("AlbumSourceAdapter", String.format("[%d] Load album:%s level:%d", getId(), albumId, level));
                    options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // This is a bounds-only call. An image that cannot be measured leaves outWidth
                    // or outHeight below 1, and the thread then ends with the failure status.
                    source.loadBitmap(level, options);
                    if (options.outWidth < 1 || options.outHeight < 1) {
                        // 2: loading failed
                        sendStatus(2);
                        break;
                    }
                    int w = options.outWidth;
                    int h = options.outHeight;
                    // Fits the image inside width by height and keeps its aspect ratio by using
                    // the smaller ratio. For a 1080x1920 target and a 2000x1000 image, rw is 0.54
                    // and rh is 1.92, giving 1080x540. For a 1000x4000 image, rw 1.08 exceeds rh
                    // 0.48, giving 480x1920.
                    float rw = (float)width / w;
                    float rh = (float)height / h;
                    float targetWidth = width;
                    float targetHeight = h * rw;
                    if (rw > rh) {
                        targetWidth = rh * w;
                        targetHeight = height;
                    }
                    options.inSampleSize = BitmapHelper.calculateInSampleSize(options, (int) targetWidth, (int) targetHeight);
                    options.inJustDecodeBounds = false;
                    bmp = source.loadBitmap(level, options);
                    if (bmp == null) {
                        sendStatus(2);
                        break;
                    }
                    // The sizes are compared with float targets, so a fractional target always
                    // triggers a rescale to the truncated size. The original bitmap is recycled
                    // only once the scaled copy exists.
                    if (bmp.getWidth() != targetWidth || bmp.getHeight() != targetHeight) {
                        Bitmap temp = Bitmap.createScaledBitmap(bmp, (int) targetWidth, (int) targetHeight, true);
                        if (temp != null) {
                            bmp.recycle();
                            bmp = temp;
                        }
                    }
                    // A stopped or replaced thread sends no image; the bitmap it decoded is
                    // recycled here.
                    if (isQuitRequested()) {
                        if (bmp != null) bmp.recycle();
                    } else {
                        sendBitmap(bmp);
                    }
                } else {
                    // Preloading is a bounds-only load of levels that are not cached. For
                    // WebSource that call downloads and caches the file without decoding pixels.
                    if (!source.isLevelCached(level)) {
                        Log.d("AlbumSourceAdapter", String.format("[%d] Preload album:%s level:%d", getId(), albumId, level));
                        options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        source.loadBitmap(level, options);
                    }
                }
                if (!source.isPreloadEnabled()) {
                    Log.d("AlbumSourceAdapter", String.format("[%d] Pre-load is disable.", getId()));
                    break;
                }
                dataLock.lock();
                // If configure ran during this pass, level already holds the new target. It is not
                // advanced, so the next pass loads that target.
                if (!reconfigured) {
                    ++level; ++attempts;
                }
                dataLock.unlock();
            }
            Log.d("AlbumSourceAdapter", String.format("[%d] Thread has stop.", getId()));
        }
    };
    /**
     * The default reports every level as cached, so sources that keep it never reach a preload
     * load.
     */
    public boolean isLevelCached(int level) {
        return true;
    }
    public String getSourceKey() { return null; }
    public boolean isPreloadEnabled() { return false; }
    public boolean isFullyCached() { return true; }
    public int getLevelCount() {
        return 0;
    }
    public int getCachedCount() {
        return getLevelCount();
    }
}
