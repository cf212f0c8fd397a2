package com.zenvozo.carrymap.controls.core.security.model

/**
 * A password the user typed for a protected map, bound to the modification time of the map file
 * it was typed for. toString gives the password text.
 */
class Password private constructor(val value: String, val modifyTime: Long) {

    override fun toString(): String = value

    companion object {
        @JvmStatic
        fun cmf(value: String?, modifyTime: Long): Password = Password(value ?: "", modifyTime)
    }
}
