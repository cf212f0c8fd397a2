package com.zenvozo.carrymap.controls.core.explorer2.item

/** An entry protected by a password. */
interface LockedItem : Item {
    /** Locks the entry again; false when it has no password. */
    fun lock(): Boolean

    /** Opens the entry with the password; false when the password is wrong. */
    fun unlock(query: String?): Boolean
}
