// Stand-in for the map engine's observable interfaces: a value that observers follow, with an optional editor.
package com.zenvozo.carrymap.sdk

interface IObservable<T> {
    val currentValue: T

    fun subscribe(observer: IObserver<T>): ISubscription

    /** Null when the value can't be changed from outside. */
    val editor: IEditor<T>?

    interface ISubscription {
        fun unsubscribe()
    }

    interface IEditor<T> {
        fun accept(value: T, notify: Boolean = true)
    }
}

/** Subscribes and at once tells the observer the current value (as both the new and the previous one). */
fun <T> IObservable<T>.subscribeAndCall(observer: IObserver<T>): IObservable.ISubscription {
    val subscription = subscribe(observer)
    val value = currentValue
    observer.onNext(value, value)
    return subscription
}

@JvmName("subscribeAndCallTo")
fun <T> subscribeAndCall(observable: IObservable<T>, observer: IObserver<T>): IObservable.ISubscription =
    observable.subscribeAndCall(observer)
