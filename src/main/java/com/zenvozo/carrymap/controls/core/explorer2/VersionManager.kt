package com.zenvozo.carrymap.controls.core.explorer2

import android.content.Context
import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.controls.core.explorer2.source.CloudSource

/**
 * Keeps, per cloud source, the version of the cloud file that was last downloaded, so a newer
 * version in the cloud can be told.
 */
class VersionManager(private val source: CloudSource) {

    private val prefs
        get() = ADE.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The local copy is now the cloud's current version. */
    fun onSynchronized() {
        prefs.edit().putString(source.uid, source.version()).apply()
    }

    /** True when the cloud has a version other than the downloaded one. */
    fun isChangeRemote(): Boolean {
        val synchronized = prefs.getString(source.uid, null) ?: return false
        return source.isDownload && synchronized != source.version()
    }

    companion object {
        private const val PREFS = "cloud_versions"
    }
}
