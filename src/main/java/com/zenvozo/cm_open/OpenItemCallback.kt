/*
 * Callback with one method for each way an item open can end: loaded layers, invalid, locked,
 * needs download, failed or cancelled.
 */
package com.zenvozo.cm_open

import com.zenvozo.ade.core.message.Message
import com.zenvozo.carrymap.controls.core.explorer2.item.LayerItem
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_types.CMTypes

interface OpenItemCallback {
	fun onLoaded(layers: List<LegendLayerImpl>)
	fun onInvalid(item: LayerItem, type: CMTypes.InvalidCmfType)
	fun onUnlock(item: LayerItem)
	fun onDownload(item: LayerItem)
	fun onFailed(message: Message)
	fun onCancelled()
}
