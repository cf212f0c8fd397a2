/*
 * A lazily created singleton around a cached thread pool. The pool reuses idle threads and starts
 * a new one whenever all are busy, so posted work has no fixed limit on parallelism.
 */
package com.zenvozo.threading;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A shared pool: posted work may run in parallel and in any order.
 */
public class BackgroundThread implements IBackgroundThread {

    private static BackgroundThread instance;

    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "BackgroundThread");
        // Daemon threads do not keep the process's JVM from exiting.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Synchronized, so two threads calling at once cannot create two instances.
     */
    public static synchronized BackgroundThread getInstance() {
        if (instance == null) {
            instance = new BackgroundThread();
        }
        return instance;
    }

    @Override
    public void post(Runnable runnable) {
        executor.execute(runnable);
    }
}
