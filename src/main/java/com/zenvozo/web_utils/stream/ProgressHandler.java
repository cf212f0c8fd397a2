package com.zenvozo.web_utils.stream;

/**
 * Told of progress while a stream is copied.
 */
public interface ProgressHandler<T> {
    void onProgress(T progress);
}
