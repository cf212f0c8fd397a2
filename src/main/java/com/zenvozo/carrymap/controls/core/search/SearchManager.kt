package com.zenvozo.carrymap.controls.core.search

import android.content.Context
import org.json.JSONArray

/**
 * The search queries the user ran, newest first, kept in preferences under a name (one list per
 * search mode).
 */
class SearchManager @JvmOverloads constructor(context: Context, name: String = "default") {

    private val prefs = context.applicationContext.getSharedPreferences("search_queries_$name", Context.MODE_PRIVATE)

    /** Puts the query first; an earlier equal query is dropped. */
    @Synchronized
    fun saveQuery(query: String) {
        val text = query.trim()
        if (text.isEmpty()) return
        val queries = read().filter { !it.equals(text, ignoreCase = true) }.toMutableList()
        queries.add(0, text)
        prefs.edit().putString(KEY, JSONArray(queries.take(MAX_COUNT)).toString()).apply()
    }

    /** The saved queries that contain the text, ignoring case; all of them for empty text. */
    @Synchronized
    @Throws(InterruptedException::class)
    fun loadQueries(query: String): List<String> {
        val result = ArrayList<String>()
        for (saved in read()) {
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            if (saved.contains(query.trim(), ignoreCase = true)) result.add(saved)
        }
        return result
    }

    private fun read(): List<String> {
        val array = try {
            JSONArray(prefs.getString(KEY, "[]"))
        } catch (e: Exception) {
            JSONArray()
        }
        return (0 until array.length()).map { array.getString(it) }
    }

    companion object {
        private const val KEY = "queries"
        private const val MAX_COUNT = 50
    }
}
