/*
 * Reads and writes one Serializable value in a Bundle or Intent under the key each subclass
 * supplies. A null bundle or intent is skipped on write and gives null on read.
 */
package com.zenvozo.cm_basic

import android.content.Intent
import android.os.Bundle
import java.io.Serializable

@Suppress("UNCHECKED_CAST")
abstract class DESerializer<T : Serializable> {

    abstract val key: String

    /**
     * A stored value of another type gives null through the safe cast.
     */
    fun deserialize(bundle: Bundle?): T? = bundle?.getSerializable(key) as? T

    fun deserialize(intent: Intent?): T? = intent?.getSerializableExtra(key) as T?

    fun serialize(data: T?, bundle: Bundle?) {
        bundle?.putSerializable(key, data)
    }

    fun serialize(data: T?, intent: Intent?) {
        intent?.putExtra(key, data)
    }

    @Suppress("unused")
    fun transfer(from: Intent?, to: Bundle?) = serialize(deserialize(from), to)
}
