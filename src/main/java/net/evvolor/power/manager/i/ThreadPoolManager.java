/*
 * One eagerly built instance sends each task either to a cached pool, which reuses idle threads
 * and starts new ones when none is free, or to the main looper's queue.
 */
package net.evvolor.power.manager.i;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on a shared background pool, or posts it to the main thread.
 */
public class ThreadPoolManager {

    private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();

    private final ExecutorService background = Executors.newCachedThreadPool();
    private final Handler ui = new Handler(Looper.getMainLooper());

    public static ThreadPoolManager getInstance() {
        return INSTANCE;
    }

    public void postBackground(Runnable runnable) {
        background.execute(runnable);
    }

    public void postUi(Runnable runnable) {
        // The task is queued behind earlier main-thread messages and never runs inline, even when
        // called from the main thread.
        ui.post(runnable);
    }
}
