// Stand-in for the map engine's SDKSubscription: ends one observer's registration with an observable.
package com.zenvozo.carrymap.sdk

internal class SDKSubscription<T>(
    private val observable: InnerObservable<T>,
    private val observer: IObserver<T>
) : IObservable.ISubscription {
    @Volatile
    private var subscribed = true

    override fun unsubscribe() {
        synchronized(this) {
            if (!subscribed) return
            subscribed = false
        }
        observable.unregisterObserver(observer)
    }
}
