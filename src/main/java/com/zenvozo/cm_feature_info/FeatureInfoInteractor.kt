/*
 * Serves the feature info screen's attachment and coordinate actions. It loads a row's images and
 * files into one list, adds files through the save interactor, deletes attachments and copies
 * coordinate text. Results go back through the completion lambdas passed in, and creation wraps
 * them in UIAttachmentsCreationResult. Deletion reads the current author from the basic settings.
 * It then either removes an item through local attachment storage or removes it from the feature
 * class's attachment table and commits under that author.
 */
package com.zenvozo.cm_feature_info

import android.util.Pair
import com.zenvozo.ade.core.message.Message
import com.zenvozo.ade.core.util.file.FileInput
import com.zenvozo.carrymap.files.model.FileItem
import com.zenvozo.carrymap.images.model.ImageItem
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.carrymap.sdk.geodatabase.Attachments
import com.zenvozo.cm_attachments.AttachItem
import com.zenvozo.cm_attachments.AttachmentsStorageProvider
import com.zenvozo.cm_attachments.GpkgAttachImage
import com.zenvozo.cm_attachments.SaveAttachmentsInteractor
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_geodatabase.commitWithAuthor

open class FeatureInfoInteractor : IFeatureInfoInteractor {

    private fun deleteAttach(attachItem: AttachItem, author: String) {
        // An oid of -1 is handled by the local storage provider alone; any other oid is removed
        // from the layer's feature class.
        if (attachItem.oid == -1L) {
            AttachmentsStorageProvider().removeAttachItem(attachItem)
        } else {
            try {
                // A missing layer or feature class ends the deletion without any error.
                val fl = attachItem.featureLayer ?: return
                val fc = fl.featureClass ?: return
                val attachment = Attachments(fc, null)
                // The finally disposes the Attachments handle even if remove throws. The commit
                // below runs only after a successful remove, and the outer catch swallows any
                // error.
                try {
                    attachment.remove(attachItem.featureOID, attachItem.oid)
                } finally {
                    attachment.dispose()
                }
                // Commits with an empty value map for the owning feature, recorded under the given
                // author.
                fc.commitWithAuthor(author, HashMap(), attachItem.featureOID)
            } catch (e: Exception) {
                // deletion failures are ignored
            }
        }
    }

    override fun featureInfoInteractorLoadAttachments(
        detectRow: DetectRow,
        completion: (List<ImageItem>) -> Unit
    ) {
        val interactor = AttachesInteractor(AttachFeatureModel(detectRow, 0))
        interactor.handler = object : IAttachesInteractor.Handler {
            override fun onLoaded(attaches: Pair<ImagesModel, FilesBlockModel>) {
                val files =
                    attaches.second.files.map { file -> UIFileAttachmentsItem(file) }
                // Images come first, then the files wrapped as UI items; only onLoaded calls
                // completion, so the other handler callbacks do nothing here.
                completion(attaches.first.images + files)
            }

            override fun onAddAttachFailed(message: Message) {
            }

            override fun onAttachAdded(fileItem: FileItem) {
            }

            override fun onAttachAdded(imageItem: ImageItem) {
            }
        }
        interactor.loadAttaches()
    }

    override fun featureInfoInteractorCreateAttach(
        files: List<FileInput>,
        detectRow: DetectRow,
        completion: (UIAttachmentsCreationResult) -> Unit
    ) {
        // Success wraps the saved item; every failure reports the same fixed header and message
        // pair.
        SaveAttachmentsInteractor.addAttach(detectRow, files, object :
            SaveAttachmentsInteractor.Callback {
            override fun onLoaded(item: AttachItem) {
                completion(UIAttachmentsCreationResult.Success(item))
            }

            override fun onFailed() {
                completion(
                    UIAttachmentsCreationResult.Failed(
                        Message(
                            R.string.header_sorry,
                            R.string.msg_failed_load_file
                        )
                    )
                )
            }
        })
    }

    override fun featureInfoInteractorDeleteAttachments(attachments: List<Any?>) {
        val author = CMBasic.settings.author
        // The author is read once for the whole batch; entries that are not GpkgAttachImage, nulls
        // included, are skipped.
        attachments.forEach { attach ->
            if (attach is GpkgAttachImage) {
                deleteAttach(attach.attachItem, author)
            }
        }
    }

    override fun featureInfoInteractorDeleteAttachment(attachItem: AttachItem) {
        deleteAttach(attachItem, CMBasic.settings.author)
    }

    override fun featureInfoInteractorCopyCoordinatesText(coordinatesText: String): String? =
        CMBasic.copyCoordinatesText(coordinatesText)

}
