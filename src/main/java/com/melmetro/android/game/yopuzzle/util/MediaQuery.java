/*
 * Reads the device image store to list picture folders as albums and to fetch image paths within
 * one folder by position. queryImageBuckets counts rows per folder name to build the albums.
 * getBucketImagePath and queryBucketImages re-query one folder in _id order and move a cursor to
 * the wanted position. A level number therefore maps to the same image for as long as the folder
 * is unchanged.
 */
package com.melmetro.android.game.yopuzzle.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.melmetro.android.game.yopuzzle.AlbumInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Device pictures (MediaStore.Images) grouped by bucket display name, which is the bucket key.
 * A bucket's images are always listed in _id order, so image n is level n.
 */
public class MediaQuery {
    /**
     * One gallery album (type 3) per bucket: id and title are the bucket name, levelCount its image
     * count. Null when the provider cannot be queried.
     */
    public static ArrayList<AlbumInfo> queryImageBuckets(ContentResolver resolver) {
        Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " IS NOT NULL", null, null);
        if (c == null) return null;
        // A LinkedHashMap keeps the buckets in the order in which each one's first image comes
        // back from the provider.
        LinkedHashMap<String, AlbumInfo> buckets = new LinkedHashMap<String, AlbumInfo>();
        while (c.moveToNext()) {
            String name = c.getString(0);
            AlbumInfo album = buckets.get(name);
            if (album == null) {
                album = new AlbumInfo(name, name, 0, 3, null);
                buckets.put(name, album);
            }
            // Each row is one image, so a bucket with three images ends with levelCount 3.
            ++album.levelCount;
        }
        c.close();
        return new ArrayList<AlbumInfo>(buckets.values());
    }

    /**
     * Path of the n-th (1-based) image of the bucket, or null.
     */
    public static String getBucketImagePath(ContentResolver resolver, String bucketKey, int n) {
        // Level n becomes offset n - 1 with limit 1, so n = 3 asks for the bucket's third image.
        ArrayList<String> paths = queryBucketImages(resolver, bucketKey, n - 1, 1);
        return paths == null || paths.isEmpty() ? null : paths.get(0);
    }

    /**
     * Paths of the bucket's images from offset (0-based) on, at most limit of them (0 = all). Null
     * when the provider cannot be queried.
     */
    public static ArrayList<String> queryBucketImages(ContentResolver resolver, String bucketKey, int offset, int limit) {
        Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.DATA },
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?", new String[] { bucketKey },
                MediaStore.Images.Media._ID);
        if (c == null) return null;
        ArrayList<String> paths = new ArrayList<String>();
        // moveToPosition fails when offset is negative or past the last row. That gives an empty
        // list rather than null.
        if (c.moveToPosition(offset)) {
            do {
                paths.add(c.getString(0));
            } while ((limit <= 0 || paths.size() < limit) && c.moveToNext());
        }
        c.close();
        return paths;
    }
}
