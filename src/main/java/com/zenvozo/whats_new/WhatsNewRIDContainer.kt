package com.zenvozo.whats_new

import androidx.annotation.DrawableRes

/**
 * Art of the what's-new pages, set by the application at start.
 */
class WhatsNewRIDContainer(
    @DrawableRes val button_close_whats_new_drawable: Int
) {
    companion object {
        var shared: WhatsNewRIDContainer? = null
            private set

        @JvmStatic
        fun setShared(shared: WhatsNewRIDContainer?) {
            this.shared = shared
        }
    }
}
