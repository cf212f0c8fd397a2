package com.zenvozo.threading;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One worker thread: posted work runs one at a time in posting order. shared() (also getInstance())
 * is the app-wide queue; a new instance is a queue of its own.
 */
public class SerialBackgroundThread implements IBackgroundThread, Executor {

    private static SerialBackgroundThread shared;

    // At most one worker, which ends after a while without work.
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), runnable -> {
                Thread thread = new Thread(runnable, "SerialBackgroundThread");
                thread.setDaemon(true);
                return thread;
            });

    public static synchronized SerialBackgroundThread shared() {
        if (shared == null) {
            shared = new SerialBackgroundThread();
        }
        return shared;
    }

    public static SerialBackgroundThread getInstance() {
        return shared();
    }

    @Override
    public void post(Runnable runnable) {
        executor.execute(runnable);
    }

    @Override
    public void execute(Runnable runnable) {
        post(runnable);
    }
}
