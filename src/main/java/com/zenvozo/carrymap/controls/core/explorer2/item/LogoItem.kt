package com.zenvozo.carrymap.controls.core.explorer2.item

/** An entry with a logo of its publisher. */
interface LogoItem : Item {
    fun loadLogo(width: Int, height: Int): Preview?
}
