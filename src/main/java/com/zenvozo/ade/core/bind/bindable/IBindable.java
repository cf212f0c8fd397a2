package com.zenvozo.ade.core.bind.bindable;

/**
 * Something that outlives the views it drives (a retained task state, for example) and is bound
 * to the current ones.
 *
 * @param <Source> what it is bound to
 */
public interface IBindable<Source> {

    void onBind(Source source);

    void onUnbind();
}
