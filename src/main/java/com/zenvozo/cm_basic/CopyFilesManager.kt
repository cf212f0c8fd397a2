/*
 * Copies the raw resources named in the shared toCopy setting to their destination files on a
 * background task, and records versions in private preferences. isCopied checks the same items
 * against those preferences. copy skips items that are already current, stops at the first
 * IOException, and then reports either an error message or completion to the callback.
 */
package com.zenvozo.cm_basic

import android.content.Context
import android.content.SharedPreferences
import com.zenvozo.ade.core.dispose.DisposeHelper
import com.zenvozo.ade.core.message.Message
import com.zenvozo.ade.core.task.Task
import com.zenvozo.ade.core.util.file.FileUtils
import com.zenvozo.ade.core.util.file.data.RawData
import java.io.IOException

class CopyFilesManager(context: Context, private val disposeHelper: DisposeHelper) {
    private val preferences: SharedPreferences = context.getSharedPreferences("RESOURCE_VERSIONS", Context.MODE_PRIVATE)

    /**
     * True when nothing is set to copy; otherwise every resource and the default GPKG must report
     * isLatest against the stored preferences.
     */
    val isCopied get() = toCopy
        ?.run {
            resources.plus(defaultGPKG)
        }
        ?.all { it.isLatest(preferences) }
        ?: true

    interface Callback {
        fun onEndCopy()
        fun onError(error: Message)
    }

    @Suppress("EXPERIMENTAL_API_USAGE")
    fun copy(callback: Callback?): Task<*, *, *> {
        val task = object : Task<Void, Void, Message?>(disposeHelper) {
            override fun onBackground(vararg params: Void?): Message? {
                toCopy?.let { toCopy ->
                    val list = ArrayList(toCopy.resources.map { Pair(it, Message(R.string.header_sorry, R.string.msg_failed_create_default_map)) })
                    list.add(Pair(toCopy.defaultGPKG, Message(R.string.header_sorry, R.string.msg_failed_create_default_gpkg)))
                    for (item in list) {
                        if (item.first.isLatest(preferences)) continue
                        @Suppress("BlockingMethodInNonBlockingContext")
                        try {
                            FileUtils.write(RawData(item.first.rid), item.first.destFile, 1024)
                            val overrideRule = item.first.overrideRule
                            // Only BY_VERSION rules store a version, keyed by the file name, so
                            // other rules leave nothing in the preferences.
                            if(overrideRule is IBrandData.OverrideRule.BY_VERSION) preferences.edit().putString(item.first.fileName, overrideRule.version).apply()
                        } catch (ex: IOException) {
                            // Returning here leaves the loop, so items after the failing one are
                            // not copied in this run.
                            return item.second
                        }
                    }
                    return null
                }
                return null
            }

            override fun onFinished(result: Message?) {
                // A non-null result goes to onError and a null result to onEndCopy; with no
                // callback, nothing is reported.
                callback?.takeIf { result != null }?.onError(result!!) ?: callback?.onEndCopy()
            }
        }
        return task.execute()
    }

    companion object {
        private val TAG = CopyFilesManager::class.java.name
        private val KEY_PREFERENCE_VERSIONS = "$TAG.key_preference_versions"
        var toCopy: IBrandData.ResourcesToCopy? = null
    }
}
