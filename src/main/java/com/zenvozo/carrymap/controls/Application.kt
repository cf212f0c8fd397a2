package com.zenvozo.carrymap.controls

import java.util.concurrent.ConcurrentHashMap

/**
 * The app's base class. Besides the framework set-up it keeps objects handed from one screen to
 * the next in memory, for data that is too large for an intent or can't be serialized.
 */
open class Application : com.zenvozo.ade.core.Application() {

    private val objects = ConcurrentHashMap<String, Any>()

    /** A null value removes the key. */
    fun putObject(key: String, value: Any?) {
        if (value == null) objects.remove(key) else objects[key] = value
    }

    /** With remove the object is taken out, so it can be read only once. */
    fun getObject(key: String, remove: Boolean): Any? =
        if (remove) objects.remove(key) else objects[key]

    fun removeObject(key: String) {
        objects.remove(key)
    }
}
