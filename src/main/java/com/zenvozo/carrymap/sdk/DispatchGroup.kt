/*
 * Counts outstanding work under a lock: enter adds one and leave removes one. When the count
 * returns to zero, the block given to notify runs. If needsTranferToMainThread is set, it is
 * posted to the UI thread through SDKUtils; otherwise it runs inline while the lock is still held.
 */
package com.zenvozo.carrymap.sdk

import com.zenvozo.carrymap.sdk.util.SDKUtils

internal class DispatchGroup(val needsTranferToMainThread: Boolean) {
    private var counter = 0
    private val lock = Object()
    /**
     * Must be set before the last leave; if it is not, nothing runs when the count reaches zero.
     */
    private var notification: (() -> Unit)? = null

    fun enter() {
        synchronized(lock) {
            counter++
        }
    }

    fun leave() {
        synchronized(lock) {
            // leave() without a matching enter()
            if (counter <= 0) {
                throw Exception()
            }
            counter--

            if (counter == 0) {
                if (needsTranferToMainThread) {
                    SDKUtils.runOnUIThread { notification?.invoke() }
                } else {
                    notification?.invoke()
                }
            }
        }
    }

    fun notify(block: () -> Unit) {
        synchronized(lock) {
            notification = block
        }
    }
}
