/*
 * Loads a feature's attachments and reports through a Handler. The Handler receives images and
 * files once loaded, each photo or file added, or a failure message.
 */
package com.zenvozo.cm_feature_info

import android.util.Pair

import com.zenvozo.ade.core.message.Message
import com.zenvozo.carrymap.files.model.FileItem
import com.zenvozo.carrymap.images.model.ImageItem

interface IAttachesInteractor {
    fun setHandler(handler: Handler)

    fun loadAttaches()

    interface Handler {
        // Images and files arrive together as one android.util.Pair.
        fun onLoaded(attaches:  Pair<ImagesModel, FilesBlockModel>)
        fun onAttachAdded(imageItem: ImageItem)
        fun onAttachAdded(fileItem: FileItem)
        fun onAddAttachFailed(message: Message)
    }

    enum class AttachType {
        PHOTO,
        FILE
    }
}
