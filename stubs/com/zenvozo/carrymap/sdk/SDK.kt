// Stand-in for the map engine's SDK entry: the application context, the exception logger and display figures.
package com.zenvozo.carrymap.sdk

import android.content.Context
import android.util.Log

object SDK {
    fun interface ExceptionLogger {
        fun logException(ex: Throwable)
    }

    @JvmStatic
    var logger: ExceptionLogger? = null

    /** The application context of the running process (not kept: a test run makes a new one per test). */
    @JvmStatic
    fun getContext(): Context =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context

    val context: Context
        @JvmName("context") get() = getContext()

    @JvmStatic
    fun logException(ex: Throwable) {
        Log.e("SDK", ex.toString(), ex)
        logger?.logException(ex)
    }

    @JvmStatic
    fun getDensityDpi(): Int = getContext().resources.displayMetrics.densityDpi

    @JvmStatic
    fun getScreenWidth(): Int = getContext().resources.displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = getContext().resources.displayMetrics.heightPixels
}
