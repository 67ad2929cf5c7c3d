/*
 * Runs at most one batch at a time. requestPage marks busy and starts a thread running
 * searchBatch. That thread fetches one JSON page, appends each URL under the lock and reports it
 * to listener, then clears busy and sets finished when the batch was short. reset bumps
 * generation, so a thread from an older search stops at its next check without touching the list
 * or the flags.
 */
package com.melmetro.android.game.yopuzzle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Keyword image search on the server (GET search?q=&start=&num=), one batch at a time on a worker
 * thread: load starts a search, requestPage(page) asks for the batch after the first page
 * results. Every listener call comes from the worker thread.
 */
public class GoogleImageSearcher extends PuzzleBase {
    private static final int BATCH_SIZE = 8;

    private final ArrayList<String> imageUrls = new ArrayList<String>();
    private String keyword;
    private boolean busy;
    private boolean finished;
    /**
     * Raised by reset, so a batch still running for an older search is dropped.
     */
    private int generation;

    @Override
    public synchronized void reset() {
        imageUrls.clear();
        busy = false;
        finished = false;
        ++generation;
    }

    @Override
    public void load(String keyword) {
        reset();
        this.keyword = keyword;
        requestPage(0);
    }

    /**
     * Starts the request for the results after the first page ones; false when a request is
     * running or there are no more results.
     */
    @Override
    public synchronized boolean requestPage(final int page) {
        // A call made while busy is refused, not queued.
        if (busy || finished) return false;
        busy = true;
        // Captured under the lock so the worker can tell later whether a reset happened.
        final int gen = generation;
        final String query = keyword;
        new Thread(new Runnable() {
            @Override
            public void run() {
                searchBatch(gen, query, page);
            }
        }).start();
        return true;
    }

    private void searchBatch(int gen, String query, int page) {
        JSONArray results = null;
        try {
            // start is 1-based: page 0 asks for start=1&num=8.
            String resp = AlbumUrls.fetch("search?q=" + URLEncoder.encode(query, "UTF-8") + "&start=" + (page + 1)
                    + "&num=" + BATCH_SIZE);
            if (resp != null) results = new JSONObject(resp).getJSONArray("results");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed fetch gives count 0, so the search ends as finished with onSearchEnd(0).
        int count = results == null ? 0 : results.length();
        for (int i = 0; i < count; ++i) {
            JSONObject result = results.optJSONObject(i);
            int n;
            synchronized (this) {
                if (gen != generation) return;
                imageUrls.add(result.optString("url"));
                n = imageUrls.size();
            }
            // Listener calls run outside the lock, so a slow listener does not hold up the
            // synchronized getters.
            listener.onImageFound(result.optString("thumb"), result.optString("page"), n);
            listener.onProgress(i + 1, count);
        }
        synchronized (this) {
            if (gen != generation) return;
            busy = false;
            // Example: 8 results keep the search open, while 5 results finish it.
            finished = count < BATCH_SIZE;
        }
        listener.onSearchEnd(count);
    }

    @Override
    public synchronized boolean isFinished() {
        return finished;
    }

    @Override
    public synchronized int getResultCount() {
        return imageUrls.size();
    }

    /**
     * Image URL of result i (0-based), or null when there is no such result.
     */
    @Override
    public synchronized String getImageUrl(int i) {
        return i >= 0 && i < imageUrls.size() ? imageUrls.get(i) : null;
    }
}
