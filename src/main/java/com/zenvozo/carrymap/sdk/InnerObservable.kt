/*
 * Both methods work under the observers lock. getList returns a copy, and notifyOnNext calls every
 * observer with the new and previous values.
 */
package com.zenvozo.carrymap.sdk

import android.database.Observable

internal class InnerObservable<T>: Observable<IObserver<T>>() {

    fun getList(): List<IObserver<T>> {
        return synchronized(mObservers) {
            mObservers.toList()
        }
    }

    fun notifyOnNext(next: T, prev: T) {
        synchronized(mObservers) {
            for (observer in mObservers) {
                observer.onNext(next, prev)
            }
        }
    }
}
