/*
 * Opens a project item's layers on a background thread and works out which of them are
 * password-locked. The root layers come from the item itself. Each root layer that has no map
 * layer yet is rebuilt from its source through the global factory and probed by creating its
 * layers. An invalid-password refusal marks that item as locked. The outcome reaches Callback on
 * the main thread: onLoaded with an OpenResult, or onFailed if anything outside the per-item
 * handling throws. OpenResult can later swap a locked entry for its real layers through
 * unlockItem.
 */
package com.zenvozo.cm_open

import com.zenvozo.carrymap.controls.core.explorer2.item.LayerItem
import com.zenvozo.carrymap.controls.core.legend2.LegendLayer
import com.zenvozo.carrymap.sdk.cmf.AccessException
import com.zenvozo.cm_types.BasicProjectItem
import com.zenvozo.cm_types.CMTypes
import com.zenvozo.threading.MainThread
import com.zenvozo.web_utils.exception.ConnectionException

import java.io.Serializable

class OpenProjectTask {
    fun execute(projectItem: BasicProjectItem, callback: Callback) {
        Thread {
            try {
                val factory = CMTypes.shared.factories.global
                // The `!!` turns a null layer list into an exception, which the outer catch
                // reports as onFailed.
                val rootLayers = projectItem.createLayers()!!
                val result = OpenResult(rootLayers)
                for (layerItem in rootLayers) {
                    if (layerItem.mapLayer == null) {
                        // Sources the factory cannot build are skipped without being recorded.
                        val item = factory.build(layerItem.source) ?: continue
                        if (item is LayerItem) {
                            try {
                                // The returned layers are not stored here. Only the exception
                                // thrown, if any, decides whether the item is recorded as locked.
                                item.createLayers()
                            } catch (e: ConnectionException) {
                            } catch (e: AccessException) {
                                if(AccessException.Reason.INVALID_PASSWORD.equals(e.reason)) {
                                    result.addLockedItem(item)
                                }
                            } catch (e: Exception) {
                                // Any other failure skips just this layer, so one bad source does
                                // not fail the whole open.
                                continue
                            }
                        }
                    }
                }
                MainThread.getInstance().post { callback.onLoaded(result) }
            } catch (e: Exception) {
                MainThread.getInstance().post { callback.onFailed() }
            }
        }.start()
    }

    interface Callback {
        fun onLoaded(result: OpenResult)
        fun onFailed()
    }

    class OpenResult(allLayers: List<LegendLayer>) : Serializable {
        var allLayers = allLayers
            private set

        private val lockedItems = ArrayList<LayerItem>()

        fun addLockedItem(layerItem: LayerItem) {
            lockedItems.add(layerItem as LayerItem)
        }

        fun getLockedFiles(): List<LayerItem> {
            return lockedItems
        }

        /**
         * Replaces the first entry whose source pointer equals the item's with the item's freshly
         * created layers, at the same position. For example, a match at index 2 that yields three
         * layers fills indexes 2 to 4. Any exception leaves allLayers as it was.
         */
        fun unlockItem(item: LayerItem) {
            try {
                val layers = item.createLayers()
                for (layer in allLayers) {
                    if (layer.source.pointer != null && layer.source.pointer == item.source.pointer) {
                        val idx = allLayers.indexOf(layer)
                        val oldIdx = idx
                        (allLayers as MutableList<LegendLayer>).removeAt(idx)
                        (allLayers as MutableList<LegendLayer>).addAll(oldIdx, layers!!)
                        // The break stops iteration right after the list was modified, so the loop
                        // never continues over a changed list.
                        break
                    }
                }
            } catch (e: Exception) {
            }
        }

        /**
         * True once at least one item has been added as locked.
         */
        val isLocked: Boolean
            get() = lockedItems.isNotEmpty()
    }

}
