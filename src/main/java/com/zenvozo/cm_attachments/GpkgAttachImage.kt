package com.zenvozo.cm_attachments

import com.zenvozo.carrymap.images.interactor.IImageDownloader
import com.zenvozo.carrymap.images.interactor.ImageDownloader
import com.zenvozo.carrymap.images.model.ImageItem

/**
 * An image attachment, shown from its table row or, for one not stored yet, from its file.
 */
class GpkgAttachImage(
    val attachItem: AttachItem,
    override val imageDownloader: IImageDownloader,
    val index: Int
) : ImageItem {
    constructor(attachItem: AttachItem, index: Int) : this(attachItem, ImageDownloader(attachItem.file), index)
}
