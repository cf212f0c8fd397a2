package com.zenvozo.carrymap

import android.graphics.drawable.Drawable
import androidx.annotation.StringRes

/**
 * Icons and texts of the file share actions (remove, share, and the chooser title), set by the
 * application at start. An icon left null is not shown.
 */
class RIDContainer(
    val img_action_delete: Drawable?,
    val img_action_share: Drawable?,
    val img_action_open: Drawable?,
    val img_action_save: Drawable?,
    val img_action_rename: Drawable?,
    @StringRes val menu_btn_remove: Int,
    @StringRes val action_share: Int,
    @StringRes val msg_choose_application: Int
) {
    companion object {
        var shared: RIDContainer? = null
            private set

        @JvmStatic
        fun setShared(shared: RIDContainer?) {
            this.shared = shared
        }
    }
}
