package com.zenvozo.cm_share

import com.zenvozo.cm_dialog.DialogsController

/**
 * Null whenever getAct returns null, so no dialog controller exists then.
 */
val IShareAccessory.dialogsController: DialogsController?
    get() = getAct()?.dialogsController
