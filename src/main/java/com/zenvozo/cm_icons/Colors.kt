/*
 * Groups the color ints used to tint icons and to paint map-button backgrounds. default is a
 * replaceable palette that later icon and button builds read.
 */
package com.zenvozo.cm_icons

import android.graphics.Color

data class Colors(val foreground: Foreground, val background: Background) {

    data class Foreground(val control: Int, val marked: Int, val disabled: Int,
        val attention: Int) {

        companion object {
            val default = Foreground(Color.argb(255, 80, 80, 80), Color.parseColor("#007AFF"),
                Color.LTGRAY, Color.RED)
        }
    }

    data class Background(val base: Int, val marked: Int, val attention: Int) {

        companion object {
            val default = Background(Color.WHITE, Color.WHITE, Color.WHITE)
        }
    }

    companion object {

        /**
         * Exposed to Java as static getDefault and setDefault.
         */
        @JvmStatic
        var default = Colors(Foreground.default, Background.default)
    }
}
