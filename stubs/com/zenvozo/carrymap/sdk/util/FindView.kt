// Stand-in for the map engine's findView: the first view of a class in a direction from this view.
package com.zenvozo.carrymap.sdk.util

import android.view.View
import android.view.ViewGroup

fun <T> View.findView(cls: Class<T>, direction: FindViewDirection): T? {
    when (direction) {
        FindViewDirection.DOWN -> {
            if (cls.isInstance(this)) return cls.cast(this)
            if (this is ViewGroup) {
                for (i in 0 until childCount) {
                    getChildAt(i).findView(cls, direction)?.let { return it }
                }
            }
        }
    }
    return null
}
