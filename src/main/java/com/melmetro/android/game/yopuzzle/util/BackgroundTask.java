package com.melmetro.android.game.yopuzzle.util;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * AsyncTask with a shared thread pool for tasks that may run in parallel.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    public static final Executor SHARED_EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;
}
