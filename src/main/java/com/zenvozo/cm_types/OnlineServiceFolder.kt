/*
 * Presents an online map service as a maps folder. Its description is the text passed in, and its
 * preview is decoded from the source's thumbnail drawable, scaled to the requested size.
 */
package com.zenvozo.cm_types

import android.graphics.Bitmap

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.util.bitmap.BitmapSize
import com.zenvozo.ade.core.util.bitmap.BitmapUtils
import com.zenvozo.carrymap.controls.core.explorer2.item.Preview

class OnlineServiceFolder constructor(
    private val _source: OnlineServiceSource,
    name: String,
    private val _description: String
): Folder(_source, name, Folder.Type.MAPS) {

    override val description: CharSequence
        get() = _description

    override fun loadPreview(width: Int, height: Int): Preview? {
        val size = BitmapSize(width, height)
        // `thumbnail` is passed where the other items pass a drawable resource ID.
        val bitmap = BitmapUtils.decodeSampled(ADE.getResources(), _source.thumbnail, size)
        return Preview(bitmap,true)
    }

    override val name: String
        get() = super.name

}
