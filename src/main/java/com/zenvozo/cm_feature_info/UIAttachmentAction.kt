package com.zenvozo.cm_feature_info

/** What can be done with an attachment of a feature; nameRID is the label in the chooser. */
enum class UIAttachmentAction(val nameRID: Int) {
    OPEN(R.string.menu_btn_open),
    SHARE(R.string.action_share),
    DELETE(R.string.action_delete);

    companion object {
        /** Open and share, then delete where the panel lets attachments be deleted. */
        fun getValues(supportDelete: Boolean): List<UIAttachmentAction> =
            if (supportDelete) values().toList() else listOf(OPEN, SHARE)
    }
}
