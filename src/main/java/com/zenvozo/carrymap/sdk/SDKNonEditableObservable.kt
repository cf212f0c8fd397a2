/*
 * Read-only observable that forwards currentValue and subscribe to an SDKBaseObservable. editor is
 * null, so callers cannot set values, but SDK code can still push through the internal
 * mObservable.
 */
package com.zenvozo.carrymap.sdk

import java.io.Serializable

open class SDKNonEditableObservable <T:Serializable>(start: T) : ISerializableObservable<T> {
    internal val mObservable = SDKBaseObservable(start)
    final override val currentValue: T
        get() = mObservable.currentValue

    override fun subscribe(observer: IObserver<T>): IObservable.ISubscription {
        return mObservable.subscribe(observer)
    }

    override val editor: IObservable.IEditor<T>?
        get() = null

}
