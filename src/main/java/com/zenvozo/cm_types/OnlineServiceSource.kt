/*
 * Presents a named list of substrates as a catalog source whose thumbnail is always the
 * online-maps image.
 */
package com.zenvozo.cm_types

import com.zenvozo.carrymap.controls.core.explorer2.source.SourceImpl

class OnlineServiceSource(
    private val _substrateList: List<Substrate>,
    private val _name: String,
    pointer: String,
    type: String
) :
    SourceImpl(pointer, type) {
    override fun getThumbnail(): Int {
        return R.drawable.img_catalog_online_maps
    }

    /**
     * Returns a new copy on each read, so edits by callers never reach the stored list.
     */
    val childList: List<Substrate>
        get() = ArrayList(_substrateList)

    override fun getName(): String {
        return _name
    }
}
