/*
 * Represents a library folder whose preview is a fixed drawable, and supplies the builder that
 * ItemFactory uses to turn "directory" sources into folders.
 */
package com.zenvozo.carrymap.controls.core.explorer2.item

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.util.bitmap.BitmapSize
import com.zenvozo.ade.core.util.bitmap.BitmapUtils
import com.zenvozo.carrymap.controls.core.explorer2.ItemBuilder
import com.zenvozo.carrymap.controls.core.explorer2.source.Source

/**
 * A folder of the library, shown with the thumbnail drawable (0 for none).
 */
open class Directory(source: Source, private val thumbnail: Int) : ItemImpl(source) {

    override val isDirectory: Boolean
        get() = true

    @Throws(InterruptedException::class)
    override fun loadPreview(width: Int, height: Int): Preview? {
        // With no drawable there is no preview, so PreviewBuilder decodes its default image
        // instead.
        if (thumbnail == 0) return null
        // Marked as a thumbnail, so PreviewBuilder returns it without caching it under the source.
        return Preview(BitmapUtils.decodeSampled(ADE.getResources(), thumbnail, BitmapSize(width, height)), true)
    }

    /** Builds folders from sources of type "directory". */
    class Builder(private val thumbnail: Int) : ItemBuilder {
        /**
         * Matching ignores case, so a type of "Directory" also counts; a null type does not match.
         */
        override fun isSuitable(source: Source): Boolean = TYPE.equals(source.type, ignoreCase = true)

        /**
         * The check is repeated so a direct call with another kind of source yields null, letting
         * ItemFactory move on to the next builder.
         */
        override fun build(source: Source): Item? = if (isSuitable(source)) Directory(source, thumbnail) else null

        companion object {
            private const val serialVersionUID = 1L
        }
    }

    companion object {
        const val TYPE = "directory"
    }
}
