/*
 * Models each list row as either a not-yet-created layer that has only a name, or an existing GPKG
 * layer, together with selection and done flags. UIData keeps the rows in order and finds the
 * first selected row and the first New row by a linear scan.
 */
package com.zenvozo.cm_editable_layers_list

import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer

class EditableLayersListEntity {

    /**
     * isSelectedDone defaults to true, so a row is done unless it is created with false.
     */
    class Item(
        var layerData: LayerData,
        var isSelected: Boolean,
        var isSelectedDone: Boolean = true,
    ) {

        sealed class LayerData {
            class New(val layerName: String) : LayerData()
            class Existing(val layer: GPKGMapLayer) : LayerData()
        }

        val name: String get() {

            return when (val data = layerData) {
                is LayerData.New -> {
                    data.layerName
                }
                is LayerData.Existing -> {
                    // An existing layer with a null name shows as an empty string.
                    data.layer.name ?: ""
                }
            }
        }

        // Only a not yet created layer can be renamed
        fun setName(name: String) {
            // New keeps its name in a val, so a renamed New is replaced with a fresh instance. For
            // an Existing layer this call does nothing and reports nothing.
            when (layerData) {
                is LayerData.New -> {
                    layerData = LayerData.New(name)
                }
                else -> {
                }
            }
        }

    }

    class UIData {

        var items = arrayListOf<Item>()

        /**
         * Returns the first selected item, or null if none is selected. If several rows are
         * selected, the earliest one wins.
         */
        val selected: Item? get() {

            for (item in items) {

                if (item.isSelected) {

                    return item

                }

            }

            return null

        }

        /**
         * Returns the first row whose layerData is New, or null when every row is an existing
         * layer.
         */
        val new: Item? get() {

            for (item in items) {

                if (item.layerData is Item.LayerData.New) {

                    return item

                }

            }

            return null

        }

    }

}
