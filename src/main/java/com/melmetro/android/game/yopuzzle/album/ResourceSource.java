/*
 * Maps each level to a bundled drawable resource id counted from theme_cake and decodes it through
 * BitmapHelper with the caller's options.
 */
package com.melmetro.android.game.yopuzzle.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melmetro.android.game.yopuzzleKidsTurn.R;
import com.melmetro.android.game.yopuzzle.util.BitmapHelper;

/**
 * Loads bundled puzzle images from Android drawable resources.
 */
public class ResourceSource extends AlbumSource {
    private Context context;

    public ResourceSource(Context ctx) {
        context = ctx;
    }
    @Override
    public Bitmap loadBitmap(int level, BitmapFactory.Options options) {
        // Level 1 decodes theme_cake itself, and level n decodes the resource id n - 1 above it.
        return BitmapHelper.decodeResource(context.getResources(), R.drawable.theme_cake + level - 1, options);
    }
    @Override
    public int getLevelCount() { return 56; }
}
