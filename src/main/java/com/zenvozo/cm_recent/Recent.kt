/*
 * Holds a tag and three item factories; setup stores one process-wide instance, and the key
 * strings are built from its tag, so setup must run before they are read.
 */
package com.zenvozo.cm_recent

import com.zenvozo.carrymap.controls.core.explorer2.ItemFactory

class Recent(
    val tag: String,
    val global: ItemFactory,
    val maps: ItemFactory,
    val dataLibrary: ItemFactory) {

    companion object {
        lateinit var shared: Recent

        @JvmStatic
        fun setup(recent: Recent) {
            shared = recent
        }

        @JvmStatic
        val OPEN_RECENT: String get() = "${shared.tag}.library_recent"

        @JvmStatic
        val ADD_RECENT: String get() = "${shared.tag}.add_recent"

        @JvmStatic
        val GPKG_RECENT: String get() = "${shared.tag}.gpkg_recent"

    }

}
