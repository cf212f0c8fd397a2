package com.zenvozo.ade.core.dispose;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps what has to be released together with its owner (tasks, dialogs) and releases it all at
 * once, in the order it was added.
 */
public class DisposeHelper {

    public interface Disposable {
        void dispose();
    }

    private final Set<Disposable> disposables = new LinkedHashSet<>();

    public synchronized void add(Disposable disposable) {
        disposables.add(disposable);
    }

    public synchronized void remove(Disposable disposable) {
        disposables.remove(disposable);
    }

    public void disposeAll() {
        ArrayList<Disposable> list;
        synchronized (this) {
            list = new ArrayList<>(disposables);
            disposables.clear();
        }
        for (Disposable disposable : list) {
            disposable.dispose();
        }
    }
}
