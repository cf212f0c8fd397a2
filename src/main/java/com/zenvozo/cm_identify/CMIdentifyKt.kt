/*
 * Adds two lookup extensions. One searches down from the activity window's decor view for a
 * MapView. The other returns the first attached fragment that implements IShareAccessory. Each
 * returns null when nothing matches.
 */
@file:JvmName("CMIdentifyKt")

package com.zenvozo.cm_identify

import android.app.Activity
import androidx.fragment.app.FragmentManager
import com.zenvozo.carrymap.sdk.util.FindViewDirection
import com.zenvozo.carrymap.sdk.util.findView
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.cm_share.IShareAccessory

val Activity.mapView: MapView?
    get() {
        return window?.decorView?.findView(MapView::class.java, FindViewDirection.DOWN)
    }

val FragmentManager.shareAccessory: IShareAccessory?
    get() {
        // Any exception while reading the fragments is printed and turned into null instead of
        // being thrown.
        return try {
            fragments.firstNotNullOfOrNull { it as? IShareAccessory }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
