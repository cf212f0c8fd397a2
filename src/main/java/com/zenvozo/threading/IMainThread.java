package com.zenvozo.threading;

/**
 * Runs work on the UI thread.
 */
public interface IMainThread {
    void post(Runnable runnable);
}
