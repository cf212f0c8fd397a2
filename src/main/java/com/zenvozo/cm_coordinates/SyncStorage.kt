/*
 * Base for a value that is cached in memory and persisted by a subclass. setup fills the cache
 * from read, value reads the cache under a lock, and setValue updates the cache before it calls
 * write.
 */
package com.zenvozo.cm_coordinates

import java.io.Serializable

abstract class SyncStorage<T : Serializable> {
    private var _value: T? = null

    val value: T?
        get() = synchronized(_lock) { _value }

    @Suppress("UNUSED")
    fun setValue(value: T) {
        apply(value)
    }

    fun setup() {
        val copy = read()
        synchronized(_lock) {
            _value = copy
        }
    }

    abstract fun read(): T?

    abstract fun write(value: T)

    private val _lock = Any()

    private fun apply(value: T) {
        synchronized(_lock) {
            _value = value
        }
        write(value)
    }
}
