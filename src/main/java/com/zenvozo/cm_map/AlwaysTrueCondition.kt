/*
 * Condition object that returns true on every call.
 */
package com.zenvozo.cm_map

internal object AlwaysTrueCondition: () -> Boolean {
    override fun invoke(): Boolean {
        return true
    }
}
