@file:JvmName("IShareAccessoryKt")

package com.zenvozo.cm_share

import com.zenvozo.cm_dialog.DialogsController

/**
 * Null whenever act is null, so no dialog controller exists then.
 */
fun IShareAccessory.getDialogsController(): DialogsController? = act?.dialogsController
