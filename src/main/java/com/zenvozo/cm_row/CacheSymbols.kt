/*
 * Process-wide map from string keys to nullable symbols; get returns null both for a missing key
 * and for a key stored with null.
 */
package com.zenvozo.cm_row

import java.io.Serializable

class CacheSymbols {

    companion object {
        private val cache = HashMap<String, Serializable?>()

        fun add(key: String, symbol: Serializable?) {
            cache[key] = symbol
        }

        fun get(key: String): Serializable? {
            return cache[key]
        }

        fun clear() {
            cache.clear()
        }
    }
}
