/*
 * Backs an expandable list with groups of suggestion strings; setAll swaps in a new set and
 * refreshes the list. Group rows are bare Views, so only the strings show, each in a TextView
 * inflated from lst_search_suggestion_item or reused when a TextView is passed back.
 */
package com.zenvozo.cm_search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView

/**
 * The saved queries that match the typed text; a group has no header of its own.
 */
class SearchSuggestionsAdapter : BaseExpandableListAdapter() {

    private val groups = ArrayList<Search.SuggestionsGroup>()

    fun setAll(groups: List<Search.SuggestionsGroup>) {
        // The groups are copied into this adapter's own list, so later changes to the caller's
        // list don't reach the adapter until setAll is called again.
        this.groups.clear()
        this.groups.addAll(groups)
        notifyDataSetChanged()
    }

    override fun getGroupCount(): Int = groups.size

    override fun getChildrenCount(groupPosition: Int): Int = groups[groupPosition].suggestions.size

    override fun getGroup(groupPosition: Int): Search.SuggestionsGroup = groups[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): String =
        groups[groupPosition].suggestions[childPosition]

    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    /**
     * Ids are positions, unique only within their group, which matches hasStableIds returning
     * false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View =
        convertView ?: View(parent.context)

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        // A recycled view that is not a TextView is not reused; a fresh row is inflated.
        val view = convertView as? TextView
            ?: LayoutInflater.from(parent.context).inflate(R.layout.lst_search_suggestion_item, parent, false) as TextView
        view.text = getChild(groupPosition, childPosition)
        return view
    }
}
