/*
 * Editable observable that forwards reads, subscriptions and accept to a private
 * SDKBaseObservable. A change therefore replaces the value and, when notify is true, reaches
 * observers together with the previous value.
 */
package com.zenvozo.carrymap.sdk

import java.io.Serializable

open class SDKObservable<T: Serializable>(start: T) : ISerializableObservable<T>, IEditableObservable<T> {
    private val mObservable = SDKBaseObservable(start)

    val observers: List<IObserver<T>>
        get() = mObservable.observers

    final override val currentValue: T
        get() = mObservable.currentValue
    final override fun accept(value: T, notify: Boolean) {
        mObservable.accept(value, notify)
    }

    override fun subscribe(observer: IObserver<T>): IObservable.ISubscription {
        return mObservable.subscribe(observer)
    }
}
