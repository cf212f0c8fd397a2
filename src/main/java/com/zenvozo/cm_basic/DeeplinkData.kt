package com.zenvozo.cm_basic

import java.io.Serializable
import java.net.URL

abstract class DeeplinkData<T : Deeplinks.Subpath> : Serializable {
    /**
     * Query parameters appended to the deeplink URL.
     */
    abstract fun getQueryParams(): Map<String, String>?

    fun toUrl(): URL? = run {
        // A URL is built only when deep links have at least one subpath, and the first one in the
        // set is used.
        val deepLinks = CMBasic.brandData.deepLinks ?: return null
        val subpath = deepLinks.subpaths.firstOrNull() ?: return null
        "${deepLinks.base}".let { url ->
            // main url path
            (if (!url.endsWith("/")) "$url/" else url) + subpath.subpath
        }.let { url ->
            // query params
            val queryParams = getQueryParams()
            // Null or empty params add no "?". Keys and values are joined as given, e.g. {a=1,
            // b=2} gives "?a=1&b=2".
            when {
                queryParams.isNullOrEmpty() -> url
                else -> "$url?${queryParams.entries.joinToString("&") { entry ->
                    "${entry.key}=${entry.value}"
                }}"
            }
        }.let {
            // Throws MalformedURLException if the joined string is not a valid URL.
            URL(it)
        }
    }
}
