package com.zenvozo.carrymap.controls.core.explorer2.item

import android.graphics.Bitmap

/**
 * A picture of an entry. A thumbnail is a stand-in icon, not a picture of the entry's content.
 */
class Preview(val bitmap: Bitmap?, val isThumbnail: Boolean)
