package com.zenvozo.ade.core.bind;

import com.zenvozo.ade.core.bind.bindable.IBindable;

import java.util.HashMap;
import java.util.Map;

/**
 * Binders by tag. A binder obtained again under the same tag is the one made first, so its
 * bindable survives the views it was bound to.
 */
public class BindHelper {

    private Map<String, Binder<?>> binders = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <Source> Binder<Source> obtainBinder(String tag, IBindable<Source> bindable) {
        Binder<Source> binder = (Binder<Source>) binders.get(tag);
        if (binder == null) {
            binder = new Binder<>(bindable);
            binders.put(tag, binder);
        }
        return binder;
    }

    @SuppressWarnings("unchecked")
    public <Source> Binder<Source> findByTag(String tag) {
        return (Binder<Source>) binders.get(tag);
    }

    public void unbindAll() {
        for (Binder<?> binder : binders.values()) {
            binder.unbind();
        }
    }

    /**
     * Unbinds and forgets every binder; the helper is not used afterwards.
     */
    public void dispose() {
        unbindAll();
        binders = null;
    }

    public boolean isDispose() {
        return binders == null;
    }
}
