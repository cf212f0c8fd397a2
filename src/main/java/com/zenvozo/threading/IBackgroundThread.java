package com.zenvozo.threading;

/**
 * Runs work off the UI thread.
 */
public interface IBackgroundThread {
    void post(Runnable runnable);
}
