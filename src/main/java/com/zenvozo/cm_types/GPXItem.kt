/*
 * Represents a GPX file as a shareable explorer item whose preview is always a bundled catalog
 * image, not something drawn from the file's contents. The constructor is private, so instances
 * come from the nested `Builder`. The builder accepts a source only when its type matches `TYPE`
 * and wraps any non-file source in a `FileSource`, so the `source` getter's cast holds for every
 * instance it creates.
 */
package com.zenvozo.cm_types

import android.graphics.Bitmap

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.controls.core.explorer2.ItemBuilder
import com.zenvozo.carrymap.controls.core.explorer2.item.ItemImpl
import com.zenvozo.carrymap.controls.core.explorer2.item.Preview
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource
import com.zenvozo.carrymap.controls.core.explorer2.source.Source
import com.zenvozo.web_utils.util.bitmap.BitmapSize
import com.zenvozo.web_utils.util.bitmap.BitmapUtils

import java.io.File

class GPXItem private constructor(source: Source) : ItemImpl(source), ShareItem {


    val file: File
    get() = this.source.file

    class Builder: ItemBuilder{

        override fun isSuitable(source: Source): Boolean {
            // The comparison ignores case, so both "gpx" and "GPX" are accepted.
            return TYPE.equals(source.type, true)
        }

        override fun build(source: Source): GPXItem? {
            if(!isSuitable(source))
                return null

            val fileSource = (source as? FileSource) ?: FileSource(source)
            return GPXItem(fileSource)
        }

        companion object {
            private  val serialVersionUID = 447764393911287168L
        }
    }

    @Throws(InterruptedException::class)
    override fun loadPreview(width: Int, height: Int): Preview? {
        val size = BitmapSize(width, height)
        val bitmap = BitmapUtils.decodeSampled(ADE.getResources(), R.drawable.img_catalog_file_gpx, size)
        // Passes true for the stock image, while the rendered map preview in `MBTilesItem` passes
        // false.
        return Preview(bitmap, true)
    }

    override val source: FileSource
        get() = super.source as FileSource

    override val shareType: String
        get() = "file"

    companion object {
        const val TYPE = "gpx"
    }
}
