/*
 * Holds one ItemFactory, and the companion's lateinit shared instance must be assigned before it
 * is read.
 */
package com.zenvozo.cm_library_online

import com.zenvozo.carrymap.controls.core.explorer2.ItemFactory

class CMLibraryOnline(addSubstrateFactory: ItemFactory) {

    val addSubstrateFactory: ItemFactory = addSubstrateFactory

    companion object {
        lateinit var shared: CMLibraryOnline
    }
}
