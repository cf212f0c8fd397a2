package com.zenvozo.cm_wear_service

import android.content.Context
import com.zenvozo.carrymap.controls.core.explorer2.item.Item
import com.zenvozo.cm_map.CMMap
import com.zenvozo.cm_recent.Recent
import com.zenvozo.cm_recent.RecentManager
import com.zenvozo.cm_types.BasicProjectItem

/**
 * Возвращает последний открытый проект или карту из рекента. Если он не найден
 * или тип не поддерживается - null.
 */
fun getLastProjectOrMap(context: Context): Item? {
    // Only projects and map items of a supported type are returned. Anything else gives null.
    val item = getItem(getRecentProjectName(context))
    return if (item is BasicProjectItem || item?.toWearableMapSource != null) item
    else null
}

private fun getRecentProjectName(context: Context): String? {
    val prefs = context.getSharedPreferences(Recent.OPEN_RECENT, Context.MODE_PRIVATE)
    // The stored name is preferred, and the stored pointer is used only when no name is saved.
    return prefs.getString(CMMap.shared.RECENT_PROJECT_NAME, null)
        ?: prefs.getString(CMMap.shared.RECENT_PROJECT_POINTER, "")
}

/** Найти в рекенте проект с указанным названием - по pointer или name */
private fun getItem(recentProjectName: String?): Item? {
    // The first recent entry whose pointer or name matches wins.
    RecentManager().let { recent ->
        recent.getAll(Recent.OPEN_RECENT).forEach { item ->
            if (recentProjectName != null
                && (recentProjectName == item.source.getPointer()
                        || recentProjectName == item.source.getName())
            ) {

                // проверка на пустоту
                if ("prj" == item.source.getType() && (item as BasicProjectItem).isEmpty()) {
                    // удаление пустого проекта
                    recent.delete(item)
                    // An empty "prj" project is removed from recent, and the search stops with
                    // null instead of trying later entries.
                    return null
                }
                return item
            }
        }
    }
    return null
}
