package com.zenvozo.carrymap.controls.core.explorer2.item

/** An entry with information about its map. */
interface InfoItem : Item {
    @Throws(Exception::class)
    fun loadInfo(): Info
}
