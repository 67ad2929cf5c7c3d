/*
 * Checks the state of external storage, marks folders so the media scanner skips them, and copies
 * streams.
 */
package com.melmetro.android.game.yopuzzle.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageUtils {
    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isSdCardAvailable() {
        // Requiring MEDIA_MOUNTED alone excludes read-only mounts, unlike isExternalReadable
        // below.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when external storage is mounted, even read-only.
     */
    public static boolean isExternalReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Creates dir/.nomedia if it is missing, so the media scanner skips the folder.
     */
    public static void ensureNoMedia(String dir) {
        File file = new File(dir, ".nomedia");
        try {
            // createNewFile throws IOException when dir does not exist. That failure, like any
            // other, is only logged, so callers get no signal.
            if (!file.exists()) file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies everything from in to out; neither stream is closed.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, which ends the loop. The 8 KB buffer bounds
        // memory whatever the stream's length.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
