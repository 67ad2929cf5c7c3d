/*
 * Fetches a URL over HTTP into a temporary cache file. It removes the partial file and closes the
 * connection whichever way the download ends.
 */
package com.melmetro.android.game.yopuzzle.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {
    /**
     * Blocking GET of url into a new temp file prefix*suffix in the cache dir, which the caller
     * deletes. Null on any failure.
     */
    public static File downloadToTempFile(Context context, String url, String prefix, String suffix) {
        File file = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Any status other than 200 returns before a file exists, so there is nothing to
            // delete.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            file = File.createTempFile(prefix, suffix, context.getCacheDir());
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                // copyStream leaves both streams open, so they are closed here even when the copy
                // throws.
                StorageUtils.copyStream(in, out);
            } finally {
                in.close();
                out.close();
            }
            return file;
        } catch (Exception e) {
            // A failed copy can leave a partial file behind, which is deleted before null is
            // returned.
            if (file != null) file.delete();
            return null;
        } finally {
            // Runs on every path, including the early return on a bad status.
            if (conn != null) conn.disconnect();
        }
    }
}
