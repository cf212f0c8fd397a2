package com.zenvozo.cm_attachments

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.images.interactor.IImageDownloader
import com.zenvozo.carrymap.sdk.detected.DetectRow

/**
 * An image attachment read from the feature class's attachment table.
 */
class GpkgImageDownloader(private val oid: Long, private val detectRow: DetectRow) : IImageDownloader {
    override fun getImage(width: Int, height: Int): Drawable? {
        val data = GpkgAttachments.readData(detectRow, oid) ?: return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        // Scaled down by a power of two, but not below the size asked for.
        var sampleSize = 1
        while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, options) ?: return null
        return BitmapDrawable(ADE.getResources(), bitmap)
    }
}
