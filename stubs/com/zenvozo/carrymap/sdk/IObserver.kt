// Stand-in for the map engine's IObserver: told of each new value of an IObservable with the one it replaced.
package com.zenvozo.carrymap.sdk

interface IObserver<T> {
    fun onNext(next: T, previous: T)
}
