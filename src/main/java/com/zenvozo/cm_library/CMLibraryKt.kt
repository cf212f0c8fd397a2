/*
 * Extensions that choose which catalog tab the library activity's pager shows, and that keep the
 * last opened tab in the TabContainer shared preferences.
 */
@file:JvmName("CMLibraryKt")

package com.zenvozo.cm_library

import android.content.Context

import com.zenvozo.cm_basic.CMBasic

fun LibraryActivity.presentCatalog(catalogType: CatalogType) {
    val library = libraryType()
    library?.catalogs?.apply {
        viewPager.setCurrentItem(indexOf(catalogType), true)
    }
}

fun LibraryActivity.getLastOpenedCatalog(): CatalogType? {
    (castApplication as CMBasic.Application<*, *>?)?.startLibraryTab?.run {
        return this
    }

    val lastOpenedCatalog = getSharedPreferences("TabContainer", Context.MODE_PRIVATE).getString("LastOpenedCatalog", "")

    // The empty default matches no constant name, so a missing entry yields null.
    return CatalogType.values().firstOrNull { it.name == lastOpenedCatalog }
}

fun LibraryActivity.setLastOpenedCatalog(value: CatalogType?) {
    getSharedPreferences("TabContainer", Context.MODE_PRIVATE).edit().putString("LastOpenedCatalog", value?.name).apply()
}

fun LibraryActivity.presentLastOpenedTab() {
    val lib = libraryType() ?: return

    val lastOpenedCatalog = getLastOpenedCatalog()
    val indexFirst = if (lastOpenedCatalog != null) lib.catalogs.indexOf(lastOpenedCatalog) else -1
    // Example: a stored DATA with catalogs [MAPS, GALLERY] gives -1, so the first-session tab's
    // index is used; if that is also -1, the next line clamps it to 0.
    var index = if (indexFirst > -1) indexFirst else lib.catalogs.indexOf(CMLibrary.shared.firstSessionTab)
    index = maxOf(index, 0)

    lastOpenedCatalog?.let {
        logEvent(it.log)
    }
    viewPager.setCurrentItem(index, false)
}
