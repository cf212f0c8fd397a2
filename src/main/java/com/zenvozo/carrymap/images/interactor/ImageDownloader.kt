/*
 * Decodes an image file at a reduced sample size for the requested size and wraps the bitmap as a
 * drawable.
 */
package com.zenvozo.carrymap.images.interactor

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.util.bitmap.BitmapSize
import com.zenvozo.ade.core.util.bitmap.BitmapUtils
import com.zenvozo.ade.core.util.file.FileInput
import java.io.File

/**
 * An image kept in a file.
 */
class ImageDownloader(private val file: File) : IImageDownloader {
    /**
     * A null bitmap from the decode passes through as a null image.
     */
    override fun getImage(width: Int, height: Int): Drawable? =
        BitmapUtils.decodeSampled(FileInput.FromFilePath(file), BitmapSize(width, height))
            ?.let { BitmapDrawable(ADE.getResources(), it) }
}
