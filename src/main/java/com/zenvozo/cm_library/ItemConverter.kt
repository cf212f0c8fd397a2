/*
 * Keeps only the LayerItem elements of a list, in their original order, and drops all other items;
 * an empty input gives an empty list.
 */
package com.zenvozo.cm_library

import com.zenvozo.carrymap.controls.core.explorer2.item.Item
import com.zenvozo.carrymap.controls.core.explorer2.item.LayerItem

class ItemConverter
{
    // (Item -> LayerItem) conversion

    fun convertItems(items: List<Item>): List<LayerItem>
    {
        val layerItems  = ArrayList<LayerItem>()

        for (item in items)
        {
            if (item is LayerItem)
                layerItems.add(item)
        }

        return layerItems
    }
}
