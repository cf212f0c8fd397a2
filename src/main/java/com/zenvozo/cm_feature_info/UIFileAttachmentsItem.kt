package com.zenvozo.cm_feature_info

import com.zenvozo.carrymap.images.interactor.IImageDownloader
import com.zenvozo.carrymap.images.model.ImageItem
import com.zenvozo.cm_attachments.GpkgAttachFile

/**
 * A file attachment placed in the attachments strip beside the images; it shows the file's preview.
 */
class UIFileAttachmentsItem(val fileItem: GpkgAttachFile) : ImageItem {
    override val imageDownloader: IImageDownloader
        get() = fileItem.previewDownloader
}
