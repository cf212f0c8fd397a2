package com.zenvozo.carrymap.controls.core.explorer2.item

/** An entry that can be shared, and how (its file, its pointer...). */
interface ShareItem : Item {
    val shareType: String
}
