package com.zenvozo.cm_search

import android.app.SearchManager
import android.net.Uri
import com.zenvozo.carrymap.controls.core.search.SearchManager as QueryHistory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** X2: the system search asks the declared provider for suggestions; it answers from the saved queries. */
@RunWith(RobolectricTestRunner::class)
class JobX2SearchSuggestionsTest {

    @Test
    fun suggestionsComeFromSavedQueries() {
        val context = RuntimeEnvironment.getApplication()
        val history = QueryHistory(context)
        listOf("Moscow river", "lake", "Moscow").forEach { history.saveQuery(it) }

        // As the searchable configuration asks: the typed text in selectionArgs[0].
        val uri = Uri.parse("content://com.zenvozo.cm_search.SearchProvider/search_suggest_query/mosc")
        val words = ArrayList<String>()
        context.contentResolver.query(uri, null, " ?", arrayOf("mosc"), null)!!.use { cursor ->
            val column = cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)
            while (cursor.moveToNext()) words.add(cursor.getString(column))
        }
        assertEquals(listOf("Moscow", "Moscow river"), words)
        assertEquals(SearchManager.SUGGEST_MIME_TYPE, context.contentResolver.getType(uri))
    }
}
