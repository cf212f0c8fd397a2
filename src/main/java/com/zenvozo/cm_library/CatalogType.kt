/*
 * Lists the library tabs and maps each one to its title string resource and to the event name
 * passed to logEvent when it is shown.
 */
package com.zenvozo.cm_library

enum class CatalogType {
    MAPS,
    DATA,
    GALLERY;

    val titleRID get() = when(this) {
        MAPS -> R.string.act_library_tab_my_maps
        DATA -> R.string.act_library_tab_my_data
        GALLERY -> R.string.act_library_tab_maps_catalog
    }

    val log get() = when(this) {
        MAPS -> "library_show_mymaps"
        DATA -> "library_show_mydata"
        GALLERY -> "library_show_gallery"
    }
}
