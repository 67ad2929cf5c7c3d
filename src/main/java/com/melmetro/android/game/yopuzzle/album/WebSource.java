/*
 * Finds each level of a web album as a cached file in a folder named by the album title, checking
 * external before internal storage and WebP before JPEG. A missing level is downloaded through
 * AlbumUrls and Downloader, decoded from a temporary file, then copied into the preferred writable
 * cache as level.webp so later lookups find it. Bounds-only calls from the preload loop take the
 * same path, which lets LoadThread fill the cache ahead of play. The caching queries scan the same
 * locations.
 */
package com.melmetro.android.game.yopuzzle.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.melmetro.android.game.yopuzzle.AlbumInfo;
import com.melmetro.android.game.yopuzzle.AlbumUrls;
import com.melmetro.android.game.yopuzzle.util.BitmapHelper;
import com.melmetro.android.game.yopuzzle.util.Downloader;
import com.melmetro.android.game.yopuzzle.util.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Loads web albums from WebP/JPEG files cached on internal or external storage.
 * Missing levels are downloaded individually and cached under stable level file names.
 */
public class WebSource extends AlbumSource {
    private Context context;
    private AlbumInfo spec;

    public WebSource(Context ctx, AlbumInfo albumInfo) {
        context = ctx;
        spec = albumInfo;
    }

    /**
     * Returns the first readable file among four candidates, in this order: external .webp,
     * external .jpg, internal .webp, internal .jpg. The external ones are skipped when external
     * storage is not readable. Null means the level has to be downloaded.
     */
    private File findCachedFile(String folderName, int level) {
        File file = null;
        String path;
        String cacheDir;
        if (StorageUtils.isExternalReadable()) {
            cacheDir = getCacheDir(true);
            path = buildFilePath(cacheDir, folderName, level, ".webp");
            file = new File(path);
            if (!file.exists() || !file.canRead()) file = null;
            if (file == null) {
                path = buildFilePath(cacheDir, folderName, level, ".jpg");
                file = new File(path);
                if (!file.exists() || !file.canRead()) file = null;
            }
        }
        if (file == null) {
            cacheDir = getCacheDir(false);
            path = buildFilePath(cacheDir, folderName, level, ".webp");
            file = new File(path);
            if (!file.exists() || !file.canRead()) file = null;
            if (file == null) {
                path = buildFilePath(cacheDir, folderName, level, ".jpg");
                file = new File(path);
                if (!file.exists() || !file.canRead()) file = null;
            }
        }
        return file;
    }
    private String joinPath(String parent, String path) {
        return parent + "/" + path;
    }
    private String buildFilePath(String cacheDir, String folderName, int level, String extension) {
        // The level number is the file name: for album Flowers and level 3 this gives
        // cacheDir/Flowers/3.webp.
        return cacheDir + "/" + folderName + "/" + level + extension;
    }
    private String getCacheDir(boolean ext) {
        if (ext) {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "YoPuzzle2/albums/cache/";
        } else {
            return context.getCacheDir().getAbsolutePath();
        }
    }
    /**
     * Chooses where a download is stored: the external album folder when the SD card is available
     * and the folder is writable, otherwise the app's internal cache. Only the folder is created.
     * The returned File names level.webp but is not created yet, and null means neither location
     * is writable.
     */
    private File prepareCacheFile(String folderName, int level) {
        String cacheDir = null;
        File cacheDirFile = null;
        if (StorageUtils.isSdCardAvailable()) {
            cacheDir = getCacheDir(true);
            String path = joinPath(cacheDir, folderName);
            cacheDirFile = new File(path);
            if (!cacheDirFile.exists()) cacheDirFile.mkdirs();
            if (!cacheDirFile.canWrite()) {
                cacheDirFile = null;
            } else {
                // ensureNoMedia is applied to the external cache root, not to the album folder.
                StorageUtils.ensureNoMedia(cacheDir);
            }
        }
        if (cacheDirFile == null) {
            cacheDir = getCacheDir(false);
            String path = joinPath(cacheDir, folderName);
            cacheDirFile = new File(path);
            if (!cacheDirFile.exists()) cacheDirFile.mkdirs();
            if (!cacheDirFile.canWrite()) cacheDirFile = null;
        }
        if (cacheDirFile != null) {
            String path = buildFilePath(cacheDir, folderName, level, ".webp");
            return new File(path);
        } else {
            return null;
        }
    }

    @Override
    public Bitmap loadBitmap(int level, BitmapFactory.Options options) {
        Bitmap bmp = null;
        String folderName = spec.title;
        File srcFile = findCachedFile(folderName, level);
        if (srcFile != null) {
            bmp = BitmapHelper.decodeFile(srcFile.getAbsolutePath(), options);
            if (bmp != null) {
                Log.d("WebSource", "Load " + srcFile.getAbsolutePath());
                return bmp;
            } else if (options.inJustDecodeBounds && options.outWidth > 0 && options.outHeight > 0){
                return bmp;
            } else {
                // Any other failure means the cached file does not decode, so it is removed and
                // the level is downloaded again below.
                srcFile.delete();
            }
        }
        // The level is passed as its decimal string, for example "3", together with the album
        // title.
        String url = AlbumUrls.resolve(folderName, level + "");
        File saveFile = Downloader.downloadToTempFile(context, url, folderName + "-" + level, ".webp");
        if (saveFile != null) {
            bmp = BitmapHelper.decodeFile(saveFile.getAbsolutePath(), options);
            // Bounds-only calls also cache the download; this is how preloading fills the cache. A
            // copy failure is logged and leaves no part copy, and the decoded result is still
            // returned. A download that does not decode is dropped.
            if (bmp != null || options.inJustDecodeBounds) {
                srcFile = prepareCacheFile(folderName, level);
                if (srcFile != null) {
                    try (FileInputStream fis = new FileInputStream(saveFile);
                         FileOutputStream fos = new FileOutputStream(srcFile)) {
                        StorageUtils.copyStream(fis, fos);
                        Log.d("WebSource", "Write " + srcFile.getAbsolutePath());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        srcFile.delete();
                    }
                }
                // The temporary download is removed whether or not the copy succeeded.
                saveFile.delete();
            } else {
                bmp = null;
                saveFile.delete();
            }
        }
        return bmp;
    }
    @Override
    public boolean isLevelCached(int level) {
        // Each call checks the file system, with up to four existence checks per level.
        return findCachedFile(spec.title, level) != null;
    }
    @Override
    public String getSourceKey() {
        // The title is both the cache folder name and the thread key, so startLoading reuses a
        // running thread only for the same title.
        return spec.title;
    }
    @Override
    public boolean isPreloadEnabled() { return true; }
    /**
     * Stops at the first uncached level. An album with zero levels counts as fully cached.
     */
    @Override
    public boolean isFullyCached() {
        boolean full = true;
        int level, levelCount = getLevelCount();
        for (level = 1; level <= levelCount; ++level) {
            if (!isLevelCached(level)) {
                full = false;
                break;
            }
        }
        return full;
    }
    @Override
    public int getLevelCount() { return spec.levelCount; }
    @Override
    public int getCachedCount() {
        int count = 0;
        int level, levelCount = getLevelCount();
        for (level = 1; level <= levelCount; ++level) {
            if (isLevelCached(level)) ++count;
        }
        return count;
    }
}
