/*
 * Treats each entry in the favorites folder on external storage as one level and decodes entry
 * level - 1 with the caller's options. The listing is taken once in the constructor, so this
 * instance does not see files added later. Unavailable storage or a failed listing gives zero
 * levels.
 */
package com.melmetro.android.game.yopuzzle.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.melmetro.android.game.yopuzzle.util.StorageUtils;

import java.io.File;

public class FavoriteSource extends AlbumSource {
    private Context context;
    private File[] files = null;
    private String dirPath = null;

    public FavoriteSource(Context ctx) {
        context = ctx;
        files = null;
        dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "YoPuzzle2/favorites/";
        if (StorageUtils.isSdCardAvailable()) {
            File dir = new File(dirPath);
            files = dir.listFiles();
        }
    }
    @Override
    public Bitmap loadBitmap(int level, BitmapFactory.Options options) {
        if (files != null && level <= files.length) {
            return BitmapFactory.decodeFile(files[level - 1].getAbsolutePath(), options);
        }
        return null;
    }
    @Override
    public int getLevelCount() {
        return files == null ? 0 : files.length;
    }
}
