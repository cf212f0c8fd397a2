package com.zenvozo.carrymap.controls

import android.content.Context

/**
 * The text of a raw resource read as UTF-8, or null when it can't be read.
 */
fun getRawStringByID(context: Context, id: Int): String? =
    try {
        context.resources.openRawResource(id).bufferedReader(Charsets.UTF_8).use { it.readText() }
    } catch (e: Exception) {
        null
    }
