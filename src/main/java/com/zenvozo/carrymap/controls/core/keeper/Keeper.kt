package com.zenvozo.carrymap.controls.core.keeper

import java.io.Serializable
import java.util.UUID

/**
 * Hands an object to another screen of the same process without serializing it: the keeper itself
 * travels in the intent or bundle and carries only a key into an in-memory store. After the process
 * is gone, poll returns null.
 */
class Keeper<T>(data: T) : Serializable {

    private val key = UUID.randomUUID().toString()

    init {
        synchronized(store) { store[key] = data }
    }

    /** The kept object; with remove it is also dropped from the store. */
    @JvmOverloads
    fun poll(remove: Boolean = false): T? {
        synchronized(store) {
            @Suppress("UNCHECKED_CAST")
            return (if (remove) store.remove(key) else store[key]) as T?
        }
    }

    companion object {
        private const val serialVersionUID = 1L
        private val store = HashMap<String, Any?>()
    }
}
