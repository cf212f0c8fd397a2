package com.zenvozo.cm_basic

import java.io.Serializable
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.URL

abstract class DeeplinkData<T : Deeplinks.Subpath> : Serializable {
    /**
     * Query parameters appended to the deeplink URL.
     */
    abstract fun getQueryParams(): Map<String, String>?

    fun toUrl(): URL? = run {
        // A URL is built only when deep links have a subpath of type T, and the first such one in
        // the set is used.
        val deepLinks = CMBasic.brandData.deepLinks ?: return null
        val subpathType = subpathType() ?: return null
        val subpath = deepLinks.subpaths.firstOrNull { subpathType.isInstance(it) } ?: return null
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

    private fun subpathType(): Class<*>? {
        var type: Type? = javaClass.genericSuperclass
        while (type != null) {
            if (type is ParameterizedType && type.rawType == DeeplinkData::class.java) {
                return type.actualTypeArguments.firstOrNull() as? Class<*>
            }
            type = ((type as? ParameterizedType)?.rawType as? Class<*> ?: type as? Class<*>)?.genericSuperclass
        }
        return null
    }
}
