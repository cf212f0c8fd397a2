package com.zenvozo.whats_new

import android.content.Context

/**
 * Holds the what's-new pages of this version, one per raw text file: the first line is the page's
 * title, the rest its text. The application stores them at every start; a page is shown until the
 * user has closed the pages once.
 */
object WhatsNewManager {

    private const val PREFERENCES = "whats_new"
    private const val KEY_SHOWN = "shown_pages"

    class Page(val name: String, val title: String, val text: String)

    private val pages = sortedMapOf<String, Page>()

    /**
     * name is the raw file's name, which identifies the page. A null or blank text stores nothing.
     */
    @JvmStatic
    fun storeWhatsNew(name: String, text: String?) {
        if (text.isNullOrBlank()) return
        val lines = text.trim().lines()
        pages[name] = Page(name, lines.first().trim(), lines.drop(1).joinToString("\n").trim())
    }

    fun getNewPages(context: Context): List<Page> {
        val shown = preferences(context).getStringSet(KEY_SHOWN, emptySet()) ?: emptySet()
        return pages.values.filter { it.name !in shown }
    }

    fun setShown(context: Context, shownPages: List<Page>) {
        val preferences = preferences(context)
        val shown = preferences.getStringSet(KEY_SHOWN, emptySet()).orEmpty() + shownPages.map { it.name }
        preferences.edit().putStringSet(KEY_SHOWN, shown).apply()
    }

    private fun preferences(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
