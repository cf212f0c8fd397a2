/*
 * Requests named by /wear/request/<subPath>/ paths. getByPath matches only the first segment after
 * that prefix exactly, so /wear/request/askSettings/x yields ASK_SETTINGS.
 */
package com.zenvozo.cm_wear_shared

enum class WearRequest(private val requestSubPath: String) {
    ASK_SETTINGS("askSettings");

    fun getPath() = "/wear/request/$requestSubPath/"

    companion object {
        fun getByPath(path: String): WearRequest? {
            val subPath = path.substringAfter("/wear/request/", "")
            return entries.firstOrNull { subPath.substringBefore("/") == it.requestSubPath }
        }
    }

}
