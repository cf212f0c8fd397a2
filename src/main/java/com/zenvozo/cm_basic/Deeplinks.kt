/*
 * Holds the deep link base URL and known subpaths, and maps an incoming Uri to the subpath named
 * by its first path segment. Subpaths are equal when their strings match, so the set keeps one per
 * string.
 */
package com.zenvozo.cm_basic

import android.net.Uri
import java.net.URL

data class Deeplinks(val base: URL, val subpaths: Set<Subpath>) {

    abstract class Subpath(val subpath: String) {
        override fun equals(other: Any?) = (other as? Subpath)?.subpath == subpath
        override fun hashCode() = subpath.hashCode()
    }

    fun fetchSubpath(deeplink: Uri): Subpath? {
        val deepLinkString = deeplink.toString()
        val baseString = CMBasic.brandData.deepLinks?.base?.toString() ?: return null
        if(!(deepLinkString.contains(baseString))) return null

        // The query is dropped and the brand base string removed, so for base B the link
        // B/map?id=1 becomes the segments "" and "map"; the leading empty segment is removed
        // below.
        var subpathStrings = deeplink
            .buildUpon()
            .clearQuery()
            .build()
            .toString()
            .replace(baseString, "")
            .split("/")
            .toMutableList()

        subpathStrings.firstOrNull()?.let {
            if(it.isEmpty()) {
                subpathStrings.removeFirstOrNull()
            }
        }

        return subpaths.firstOrNull { it.subpath == subpathStrings.firstOrNull() }
    }
}
