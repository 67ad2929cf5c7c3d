package com.melmetro.android.game.yopuzzle.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melmetro.android.game.yopuzzle.AlbumInfo;
import com.melmetro.android.game.yopuzzle.util.MediaQuery;

/**
 * Loads levels from image paths looked up through the content resolver.
 */
public class ProviderSource extends AlbumSource {
    private Context context;
    private final AlbumInfo spec;

    /**
     * Levels are looked up through the content resolver by spec.title.
     */
    public ProviderSource(Context ctx, AlbumInfo albumInfo) {
        context = ctx;
        spec = albumInfo;
    }

    @Override
    public Bitmap loadBitmap(int level, BitmapFactory.Options options) {
        // A null path gives a null bitmap, which LoadThread reports as a load failure.
        String path = MediaQuery.getBucketImagePath(context.getContentResolver(), spec.title, level);
        Bitmap bmp = null;
        if (path != null) {
            bmp = BitmapFactory.decodeFile(path, options);
        }
        return bmp;
    }
    @Override
    public int getLevelCount() { return spec.levelCount; }
}
