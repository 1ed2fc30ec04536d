/*
 * Shared cached thread pool that reuses idle threads and creates new ones on demand, so submitted
 * work does not wait for a free thread.
 */
package com.calvatix.update.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
