package com.zenvozo.carrymap.controls.core.explorer2.item

import com.zenvozo.carrymap.controls.core.explorer2.source.Source
import com.zenvozo.carrymap.controls.core.state.State

/**
 * An entry of the library: a folder, a map, a data file, a layer of a GeoPackage...
 */
interface Item {
    val source: Source
    val name: CharSequence
    val description: CharSequence?
    val isDirectory: Boolean

    /** The entry's own state (locked, expired...), or null. */
    val state: State?

    /** A rank of the entry among others (0 unless its kind sets one). */
    val priority: Int

    /** A picture of the entry about width × height pixels, or null. */
    @Throws(InterruptedException::class)
    fun loadPreview(width: Int, height: Int): Preview?

    /** Whether the entry matches the search text. */
    fun filterBy(pattern: String): Boolean

    /** Orders entries by name, ignoring case. */
    class NameComparator : Comparator<Item> {
        override fun compare(lhs: Item, rhs: Item): Int =
            lhs.name.toString().compareTo(rhs.name.toString(), ignoreCase = true)
    }
}
