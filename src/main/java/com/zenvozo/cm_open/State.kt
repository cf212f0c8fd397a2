/*
 * Serializable snapshot of an unlock in progress, stored in the saved-instance bundle.
 */
package com.zenvozo.cm_open

import com.zenvozo.carrymap.controls.core.explorer2.item.LayerItem
import com.zenvozo.cm_types.BasicProjectItem

import java.io.Serializable

class State(
    var projectItem: BasicProjectItem,
    var layerItem: LayerItem,
    var openResult: OpenProjectTask.OpenResult,
    var layers: List<LayerItem>
) : Serializable
