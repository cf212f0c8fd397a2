package com.zenvozo.ade.core.cache.task;

import com.zenvozo.ade.core.cache.Cache;
import com.zenvozo.ade.core.dispose.DisposeHelper;
import com.zenvozo.ade.core.task.Task;

/**
 * A task whose result is kept in a cache under a key: a kept result is returned without running
 * onBackground.
 */
public abstract class CacheTask<Params, Progress, Result> extends Task<Params, Progress, Result> {

    private final String key;
    private final Cache<Result> cache;

    public CacheTask(DisposeHelper disposeHelper, String key, Cache<Result> cache) {
        super(disposeHelper);
        this.key = key;
        this.cache = cache;
    }

    @Override
    protected Result doInBackground(Params... params) throws InterruptedException {
        Result result = cache.get(key);
        if (result == null) {
            result = super.doInBackground(params);
            cache.put(key, result);
        }
        return result;
    }
}
