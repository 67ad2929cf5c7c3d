/*
 * Serves a one-level album by downloading the album's image on every loadBitmap call, whatever
 * level is asked for. It decodes the image with the caller's options and then deletes the
 * temporary file. Nothing is cached, so the bounds pass and the full decode in LoadThread each
 * download the image.
 */
package com.melmetro.android.game.yopuzzle.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melmetro.android.game.yopuzzle.AlbumInfo;
import com.melmetro.android.game.yopuzzle.AlbumUrls;
import com.melmetro.android.game.yopuzzle.util.BitmapHelper;
import com.melmetro.android.game.yopuzzle.util.Downloader;

import java.io.File;

/**
 * Album source that downloads a single WebP image for bottle albums.
 */
public class BottleSource extends AlbumSource {
    private Context context;
    private AlbumInfo spec;

    public BottleSource(Context ctx, AlbumInfo albumInfo) {
        context = ctx;
        spec = albumInfo;
    }

    @Override
    public Bitmap loadBitmap(int level, BitmapFactory.Options options) {
        Bitmap bmp = null;
        // The URL is built from the album id alone, with no level part.
        String url = AlbumUrls.resolve(spec.id, null);
        File temp = Downloader.downloadToTempFile(context, url, "bottle", ".webp");
        if (temp != null) {
            bmp = BitmapHelper.decodeFile(temp.getAbsolutePath(), options);
            temp.delete();
        }
        return bmp;
    }
    @Override
    public int getLevelCount() { return 1; }
}
