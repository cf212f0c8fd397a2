/*
 * Holds the error-layer drawable and footer entries of icon, caption and action, with captions
 * also resolvable through ADE.getString.
 */
package com.zenvozo.cm_menu

import android.graphics.drawable.Drawable
import com.zenvozo.ade.core.ADE

class CMMenu(
    val imgErrorLayer: Drawable
) {
    class FooterItem(val icon: Drawable, val caption: String, val action: () -> Unit) {
        constructor(icon: Drawable, captionId: Int, action: () -> Unit)
                : this(icon, ADE.getString(captionId), action)
    }
}
