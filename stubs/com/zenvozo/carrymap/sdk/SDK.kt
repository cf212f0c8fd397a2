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

    @Volatile
    private var appContext: Context? = null

    /** The application context; taken from the running process when nothing has been set. */
    @JvmStatic
    fun getContext(): Context {
        appContext?.let { return it }
        val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
        return app.also { appContext = it }
    }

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
