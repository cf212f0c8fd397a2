package com.zenvozo.cm_search

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import com.zenvozo.cm_search.Search.UIData.SearchMode

/**
 * A search bar with an input of its own for each mode, so each mode keeps the text typed in it.
 */
open class MultiInputSearchBar : SearchBar {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun createInputs(): Map<SearchMode, EditText> =
        SearchMode.values().associateWith { createInput() }
}
