/*
 * Tracks whether its bindable is bound, so each onBind is followed by at most one onUnbind: bind
 * first unbinds any earlier source, and unbind does nothing when nothing is bound.
 */
package com.zenvozo.ade.core.bind;

import com.zenvozo.ade.core.bind.bindable.IBindable;

/**
 * Binds one bindable to a source, replacing the previous source.
 */
public class Binder<Source> {

    private final IBindable<Source> bindable;
    private boolean isBound;

    public Binder(IBindable<Source> bindable) {
        this.bindable = bindable;
    }

    public void bind(Source source) {
        unbind();
        bindable.onBind(source);
        isBound = true;
    }

    public void unbind() {
        if (isBound) {
            isBound = false;
            bindable.onUnbind();
        }
    }

    public IBindable<Source> getBindable() {
        return bindable;
    }
}
