package com.zenvozo.cm_attachments

import com.zenvozo.carrymap.sdk.carto.FeatureLayer
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.carrymap.sdk.geodatabase.Attachments

/**
 * Reading attachments of a feature from its feature class's attachment table.
 */
internal object GpkgAttachments {
    const val ATT_NAME = "ATT_NAME"
    const val CONTENT_TYPE = "CONTENT_TYPE"
    const val DATA = "DATA"

    /**
     * The content of the attachment, or null when it can't be read.
     */
    fun readData(detectRow: DetectRow, attachmentOid: Long): ByteArray? {
        val featureClass = (detectRow.layer as? FeatureLayer)?.featureClass ?: return null
        val attachments = Attachments(featureClass, null)
        val cursor = attachments.getAttachment(attachmentOid, true)
        attachments.dispose()
        cursor ?: return null
        val row = cursor.first
        val data = row?.getValue(DATA) as? ByteArray
        row?.dispose()
        cursor.dispose()
        return data
    }
}
