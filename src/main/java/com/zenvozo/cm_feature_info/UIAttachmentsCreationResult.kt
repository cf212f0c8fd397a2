package com.zenvozo.cm_feature_info

import com.zenvozo.ade.core.message.Message
import com.zenvozo.cm_attachments.AttachItem

/** The result of adding files to a feature as attachments. */
sealed class UIAttachmentsCreationResult {
    class Success(val attachItem: AttachItem) : UIAttachmentsCreationResult()
    class Failed(val message: Message) : UIAttachmentsCreationResult()
}
