/*
 * A cloud URL with an optional folder, where an empty folder counts as none, plus a shared
 * observable that must be assigned before it is read.
 */
package com.zenvozo.cm_cloud

data class Cloud(val url: String, val folder: String?) {

    fun getFolderOrNull() = folder?.takeIf { it.isNotEmpty() }

    companion object {
        @JvmStatic
        lateinit var observable : CloudObservable
    }

}
