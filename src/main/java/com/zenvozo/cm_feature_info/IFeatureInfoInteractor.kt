/*
 * Data operations behind the feature info screen. Loading and creating attachments for a DetectRow
 * report through completion callbacks. Deletions return nothing, and copying coordinate text
 * returns a nullable String.
 */
package com.zenvozo.cm_feature_info

import com.zenvozo.ade.core.util.file.FileInput
import com.zenvozo.carrymap.images.model.ImageItem
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.cm_attachments.AttachItem

interface IFeatureInfoInteractor {

    fun featureInfoInteractorLoadAttachments(detectRow: DetectRow, completion: (List<ImageItem>) -> Unit)

    /**
     * Takes an untyped list, unlike the single-item variant below it that takes an AttachItem.
     */
    fun featureInfoInteractorDeleteAttachments(attachments: List<*>)

    fun featureInfoInteractorDeleteAttachment(attachItem: AttachItem)

    fun featureInfoInteractorCopyCoordinatesText(coordinatesText: String): String?

    fun featureInfoInteractorCreateAttach(
            files: List<FileInput>,
            detectRow: DetectRow,
            completion: (UIAttachmentsCreationResult) -> Unit
    )
}
