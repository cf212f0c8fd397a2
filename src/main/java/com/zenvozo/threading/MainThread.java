package com.zenvozo.threading;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts to the main looper, so the work runs after the current UI message even when posted from
 * the UI thread itself.
 */
public class MainThread implements IMainThread {

    private static MainThread instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized MainThread getInstance() {
        if (instance == null) {
            instance = new MainThread();
        }
        return instance;
    }

    @Override
    public void post(Runnable runnable) {
        handler.post(runnable);
    }
}
