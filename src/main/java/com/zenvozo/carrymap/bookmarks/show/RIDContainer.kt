/*
 * Holds every layout id, view id, drawable and string that the bookmark screens use, passed in as
 * plain values. Screens reach it through the static shared slot. BookmarksActivity finishes at
 * once when the slot is null, and the presenter and BookmarksView then fall back to empty or
 * missing text or skip the step.
 */
package com.zenvozo.carrymap.bookmarks.show

import android.graphics.drawable.Drawable
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes

/**
 * Layouts, ids, icons and texts of the bookmark screens, set by the application at start.
 * app_bar_coordinator_map_view is the id of the map view that a chosen bookmark is shown on.
 */
class RIDContainer(
    val activityRIDs: ActivityRIDs,
    val listItemRIDS: ListItemRIDs,
    @IdRes val app_bar_coordinator_map_view: Int,
    val texts: Texts,
    val shared_element_transition_name: String?
) {
    /**
     * Ids and icons for the list screen and its toolbar. The show_all and show_available icons
     * mark the two states of the filter item.
     */
    class ActivityRIDs(
        @LayoutRes val act_bookmarks: Int,
        @IdRes val tool_bar: Int,
        @IdRes val act_bookmarks_list: Int,
        @IdRes val act_bookmarks_nothing_found: Int,
        val img_search_button: Drawable,
        val img_action_delete: Drawable,
        val img_action_rename: Drawable,
        val img_bookmarks_show_all: Drawable,
        val img_bookmarks_show_available: Drawable
    )

    /**
     * One list row. The blue icon marks a bookmark the map can show, and the grey one marks the
     * rest.
     */
    class ListItemRIDs(
        @LayoutRes val lst_bookmark_item: Int,
        @IdRes val lst_bookmark_item_img: Int,
        @IdRes val lst_bookmark_item_text: Int,
        @IdRes val lst_bookmark_item_description: Int,
        @IdRes val lst_bookmark_item_more: Int,
        val img_action_context_menu: Drawable,
        val img_bookmarks_on_blue: Drawable,
        val img_bookmarks_on_grey: Drawable
    )

    /**
     * Strings shared by the list screen and the create dialog; they are passed to dialogs and
     * toasts unchanged.
     */
    class Texts(
        val text_header_warning: String,
        val text_button_ok: String,
        val text_button_cancel: String,
        val text_hint_edit_text_search: String,
        val text_action_rename: String,
        val text_action_delete: String,
        val text_bookmark_name: String,
        val text_msg_new_bookmark_name: String,
        val text_msg_same_bookmark_exists: String,
        val text_msg_bookmark_can_not_be_saved: String,
        val text_msg_bookmark_can_not_be_removed: String,
        val text_msg_bookmark_saved: String,
        val text_bookmark_description_created: String,
        val text_bookmark_description_created_today: String,
        val text_bookmark_description_created_yesterday: String,
        val text_msg_enter_new_bookmark_name: String,
        val text_menu_filter_by_extent: String,
        val text_menu_show_all: String,
        val text_menu_search: String
    )

    companion object {
        // The setter is private, so setShared is the only way to replace the value, and passing
        // null clears it.
        var shared: RIDContainer? = null
            private set

        @JvmStatic
        fun setShared(shared: RIDContainer?) {
            this.shared = shared
        }
    }
}
