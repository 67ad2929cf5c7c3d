package com.melmetro.android.game.yopuzzle.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melmetro.android.game.yopuzzle.AlbumInfo;
import com.melmetro.android.game.yopuzzle.PuzzleBase;
import com.melmetro.android.game.yopuzzle.util.Downloader;

import java.io.File;

/**
 * Downloads the level images listed by a remote puzzle album.
 */
public class NetSource extends AlbumSource {
    private Context context;
    private PuzzleBase netAlbum;

    public NetSource(Context ctx, AlbumInfo albumInfo) {
        context = ctx;
        // With no puzzle attached, the album has 0 levels and every load returns null.
        netAlbum = albumInfo.searcher;
    }

    @Override
    public Bitmap loadBitmap(int level, BitmapFactory.Options options) {
        Bitmap bmp = null;
        if (netAlbum != null) {
            // Each level's URL comes from getImageUrl with a 0-based index. Each call downloads
            // to a temp file, decodes it, then deletes it.
            String url = netAlbum.getImageUrl(level - 1);
            File temp = Downloader.downloadToTempFile(context, url, "net", ".jpg");
            if (temp != null) {
                bmp = BitmapFactory.decodeFile(temp.getAbsolutePath(), options);
                temp.delete();
            }
        }
        return bmp;
    }
    @Override
    public int getLevelCount() { return netAlbum == null ? 0 : netAlbum.getResultCount(); }
}
