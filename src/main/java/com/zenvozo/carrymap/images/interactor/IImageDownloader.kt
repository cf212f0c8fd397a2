package com.zenvozo.carrymap.images.interactor

import android.graphics.drawable.Drawable
import java.io.Serializable

/**
 * Gives an image to show. Serializable, as the images travel to the gallery screen in an intent.
 */
interface IImageDownloader : Serializable {
    /**
     * The image scaled down to about width x height; null when it can't be read. Called on a
     * background thread.
     */
    fun getImage(width: Int, height: Int): Drawable?
}
