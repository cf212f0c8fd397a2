/*
 * Shows or hides a view of the About screen; a hidden view uses GONE, so it takes no layout space.
 */
@file:JvmName("CMAboutAppKt")

package com.zenvozo.cm_about_app

import android.view.View

internal fun setVisible(act: AboutActivity, viewRID: Int, visible: Boolean) {
    act.findViewById<View>(viewRID).visibility = if (visible) View.VISIBLE else View.GONE
}
