/*
 * Stacks a centered overlay image on a video bitmap, sizing the overlay from the list cell size
 * and the bitmap's shorter side, and keeps one shared instance built from resources.
 */
package com.zenvozo.cm_attachments

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.SizeF
import android.view.Gravity

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.sdk.SDK

data class VideoPreview(val cellSize: SizeF, val overlayImage: Drawable) {
    fun create(bitmap: Bitmap): Drawable {
        val actualVideoPreview: Drawable = BitmapDrawable(SDK.getContext().resources, bitmap)
        val width: Int = bitmap.getScaledWidth(SDK.getContext().resources.displayMetrics)
        val height: Int = bitmap.getScaledHeight(SDK.getContext().resources.displayMetrics)
        val layered = LayerDrawable(arrayOf(actualVideoPreview, overlayImage))
        // The shorter side sets the scale, so a 300x200 bitmap with a 90x90 cell gives 200 / 90,
        // about 2.22.
        val multiplier = if (width > height) {
            height.toFloat() / this.cellSize.width
        } else {
            width.toFloat() / this.cellSize.height
        }
        // Each side is a third of the cell times the multiplier; with the numbers above, 30 * 2.22
        // truncates to 66.
        val overlayWidth = (this.cellSize.width / 3 * multiplier).toInt()
        val overlayHeight = (this.cellSize.height / 3 * multiplier).toInt()
        // Index 1 is the overlay, the second entry of the layer array.
        layered.setLayerSize(1, overlayWidth, overlayHeight)
        layered.setLayerGravity(1, Gravity.CENTER)

        return layered
    }

    companion object {
        val shared: VideoPreview

        /**
         * Runs once, on first use of the companion, so the resource lookups must work by then.
         */
        init {
            val cellSize = SizeF(ADE.getDimensionPixelSize(R.dimen.lst_image_item_width)
                .toFloat(), ADE.getDimensionPixelSize(R.dimen.lst_image_item_height).toFloat()
            )
            val overlayImage: Drawable = ADE.getDrawable(R.drawable.img_attachments_play_video)
            shared = VideoPreview(cellSize, overlayImage)
        }
    }
}
