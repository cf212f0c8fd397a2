/*
 * Coalesces submitted blocks onto one background thread so that only the newest pending block runs
 * next. execute puts the block in the shared _todo slot under _mutex and starts a drain loop on
 * the single-thread executor only if none is active. The loop takes the slot, runs the block with
 * the lock released, then relocks to look for a newer block.
 */
package com.zenvozo.carrymap.sdk

import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

// Runs submitted blocks one at a time; a block still pending when a newer one arrives is dropped.
class OnlyLastExecutor() {
    private val _executorService = Executors.newSingleThreadExecutor()
    private var _todo: Task? = null
    private var _isRunning = false
    private val _mutex = ReentrantLock()

    private class Task(val block: () -> Unit)

    fun execute(block: () -> Unit) {
        _mutex.withLock {
            _todo = Task(block)
            if (!_isRunning) {
                _isRunning = true
                try {
                    _executorService.execute {
                        _mutex.withLock {
                            var task = _todo
                            try {
                                while (task != null) {
                                    _todo = null
                                    // The lock is released while the block runs so execute can
                                    // replace _todo during that time. The finally relock keeps the
                                    // enclosing withLock unlock balanced.
                                    _mutex.unlock()
                                    try {
                                        task.block()
                                    } catch (ex: Exception) {
                                        SDK.logException(ex)
                                    } finally {
                                        _mutex.lock()
                                    }
                                    task = _todo
                                }
                            } finally {
                                // Clearing the flag in finally makes the next execute start a
                                // fresh loop, even if the loop failed.
                                _isRunning = false
                            }
                        }
                    }
                } catch (ex: Throwable) {
                    // If the executor rejects the submission, the flag is reset so a later execute
                    // can try to start the loop again.
                    _isRunning = false
                    throw ex
                }
            }
        }
    }
}
