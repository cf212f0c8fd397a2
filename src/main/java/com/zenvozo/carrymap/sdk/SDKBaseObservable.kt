/*
 * Holds a current value and delivers each change to observers as a (new, old) pair. accept swaps
 * the value under _valueLock, then queues the pair. Only one caller at a time drains the queue, so
 * notifications stay serialized and in order. The observer registry is created lazily and is not
 * serialized.
 */
package com.zenvozo.carrymap.sdk

import java.io.Serializable
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class SDKBaseObservable<T>(start: T) : Serializable {
    val currentValue: T
        get() = _value

    val observers: List<IObserver<T>>
        get() {
            return getObservable().getList()
        }

    /**
     * Because this field is transient, it is null after deserialization and getObservable rebuilds
     * it.
     */
    @Transient
    @Volatile
    private var _observable: InnerObservable<T>? = null

    /**
     * Double-checked creation: a fast volatile read first, then a recheck under _valueLock so that
     * only one InnerObservable is installed.
     */
    private fun getObservable() : InnerObservable<T> {
        var temp = _observable
        if(temp != null) {
            return temp
        }
        _valueLock.withLock {
            temp = _observable
            if(temp != null) {
                return temp!!
            }
            temp = InnerObservable()
            _observable = temp
            return temp!!
        }
    }

    @Volatile
    private var _value: T = start
    private val _valueLock= ReentrantLock()

    private val queue = ConcurrentLinkedQueue<Pair<T, T>>()
    private val drainCounter = AtomicInteger()
    fun accept(value: T, notify: Boolean = true) {

        var old: T
        _valueLock.withLock {
            old = _value
            _value = value
        }
        // With notify false, the value changes silently and no pair is queued.
        if(!notify){return}
        queue.offer(Pair(value, old))
        // Only the caller that moves the counter from 0 drains the queue; other callers just
        // enqueue. For example, if B accepts while A is notifying, the counter goes from 1 to 2
        // and B returns. A then delivers B's pair and stops once the counter falls back to 0.
        if (drainCounter.getAndIncrement() != 0) {
            return
        }

        while (true) {
            val pair = queue.poll() ?: break

            getObservable().notifyOnNext(pair.first, pair.second)

            if (drainCounter.decrementAndGet() == 0) {
                break
            }
        }
    }

    fun subscribe(observer: IObserver<T>): IObservable.ISubscription {
        getObservable().registerObserver(observer)
        return SDKSubscription(getObservable(), observer)
    }
}
