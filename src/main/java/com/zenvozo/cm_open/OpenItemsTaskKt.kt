/*
 * Builds error text from a string resource, adding the given id, the exception's localized message
 * and its stack trace only when debug mode is on.
 */
@file:JvmName("OpenItemsTaskKt")

package com.zenvozo.cm_open

import android.util.Log
import com.zenvozo.ade.core.ADE
import com.zenvozo.cm_basic.CMBasic

fun Throwable.toDebugText(base: Int, id: String): String {
    return ADE.getString(base) + toDebugUI(id)
}

fun Throwable.toDebugUI(id: String): String {
    var tips = ""

    if (!CMBasic.settings.isDebugMode) return tips

    tips += "\n\n" + id + "\n\n"
    tips += "Exception description: " + localizedMessage + "\n\n"
    var stackTrace = Log.getStackTraceString(this)
    tips += "Exception stackTrace: \n"
    tips += stackTrace

    return tips
}
