package com.zenvozo.ade.core.util.code;

import android.os.Looper;
import android.util.Log;

/**
 * Short forms of frequent checks.
 */
public final class Reduction {

    private static final String TAG = Reduction.class.getName();

    /**
     * Notes (in the log) a call made off the UI thread; it never throws, since the checked code
     * also runs on workers.
     */
    public static void assertUiThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.d(TAG, "Called off the UI thread: " + Thread.currentThread().getName());
        }
    }

    /**
     * Lets a cancelled (interrupted) background job stop here.
     */
    public static void assertThreadInterrupted() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * Returns the value, or throws NullPointerException when it is null.
     */
    public static <Type> Type assertNull(Type value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    public static String getCorrectString(String correctString, String emptyString) {
        return correctString == null || correctString.isEmpty() ? emptyString : correctString;
    }

    /** "POINT" and "point" give "Point". */
    public static String capitalize(String text) {
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
    }

    public static String join(String separator, String... parts) {
        return android.text.TextUtils.join(separator, parts);
    }

    /**
     * Whether the text contains the pattern; a null text contains nothing.
     */
    public static boolean search(String pattern, String text, boolean caseSensitive) {
        if (text == null) {
            return false;
        }
        return caseSensitive ? text.contains(pattern) : text.toLowerCase().contains(pattern.toLowerCase());
    }
}
