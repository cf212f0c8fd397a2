package com.zenvozo.carrymap.images.model

import com.zenvozo.carrymap.images.interactor.IImageDownloader
import java.io.Serializable

/**
 * An item shown as an image in attachment lists and the gallery.
 */
interface ImageItem : Serializable {
    val imageDownloader: IImageDownloader
}
