/*
 * Opens a list of layer items one after another on a background executor, collects their legend
 * layers and reports the outcome to the caller's callback on the main thread. execute runs the
 * loop, and openItem builds the layers for one item, turning exceptions into download, unlock,
 * invalid or failure reports. Those reports go through an inner callback that passes them on to
 * the main thread. cancel sets a shared volatile flag that is checked in the loop, in the inner
 * callback and in the final posted Runnable, so a cancelled run ends with onCancelled instead of
 * onLoaded. The loop keeps going past an item that failed, so one run can post several failures
 * and still finish with onLoaded for the items that did open.
 */
package com.zenvozo.cm_open

import android.os.AsyncTask
import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.message.Message
import com.zenvozo.ade.core.util.DateUtils
import com.zenvozo.carrymap.controls.core.explorer2.item.DateItem
import com.zenvozo.carrymap.controls.core.explorer2.item.LayerItem
import com.zenvozo.carrymap.sdk.cmf.AccessException
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_cloud.BasicGallerySource
import com.zenvozo.cm_cloud.EncryptionState
import com.zenvozo.cm_types.CMTypes
import com.zenvozo.threading.MainThread
import java.io.FileNotFoundException

class OpenItemsTask(
    private val items: List<LayerItem>,
    private val isBaseLayer: Boolean,
    private val isImport: Boolean) {
    /**
     * Written by cancel, possibly from another thread, and read on the executor thread, so it
     * needs volatile visibility.
     */
    @Volatile
    internal var isCancelled = false

    fun execute(callback: OpenItemCallback) {
        // Resetting here lets a cancelled task run again, but it also means a cancel made before
        // execute has no effect.
        isCancelled = false

        // The serial executor runs submitted work one job at a time off the main thread, so this
        // run waits behind any earlier job on it.
        AsyncTask.SERIAL_EXECUTOR.execute {
            val legendLayers = ArrayList<LegendLayerImpl>()
            for (item in items) {
                if (isCancelled) {
                    onCancelled(callback)
                    return@execute
                }
                // onLoaded runs on the executor thread and only adds to the local list. Every
                // other report is posted to the main thread, or replaced by onCancelled once the
                // flag is set.
                openItem(item, object : OpenItemCallback {
                    override fun onLoaded(layers: List<LegendLayerImpl>) {
                        legendLayers.addAll(layers)
                    }

                    override fun onUnlock(item: LayerItem) {
                        if (isCancelled) {
                            onCancelled(callback)
                            return
                        }
                        MainThread.getInstance().post(Runnable { callback.onUnlock(item) })
                    }

                    override fun onDownload(item: LayerItem) {
                        if (isCancelled) {
                            onCancelled(callback)
                            return
                        }

                        MainThread.getInstance().post(Runnable { callback.onDownload(item) })
                    }

                    override fun onInvalid(item: LayerItem, type: CMTypes.InvalidCmfType) {
                        if (isCancelled) {
                            onCancelled(callback)
                            return
                        }
                        MainThread.getInstance().post(Runnable { callback.onInvalid(item, type) })
                    }

                    override fun onFailed(message: Message) {
                        if (isCancelled) {
                            onCancelled(callback)
                            return
                        }
                        MainThread.getInstance().post(Runnable { callback.onFailed(message) })
                    }

                    override fun onCancelled() {
                        onCancelled(callback)
                    }
                })
            }

            // Also reached when items is empty or every item failed, so onFailed may come before
            // this. Like the other reports, this call is posted to the main thread.
            if (legendLayers.isEmpty()) {
                onCancelled(callback)
                return@execute
            }

            // Layers opened as base layers get priority 0
            if (isBaseLayer) {
                for (layer in legendLayers) {
                    // Layers without a map layer keep their priority and are still passed to
                    // onLoaded.
                    val mapLayer = layer.mapLayer ?: continue
                    mapLayer.priority = 0
                }
            }
            // Opened successfully
            val callbackLayers = ArrayList<LegendLayerImpl>()
            for (layer in legendLayers) {
                callbackLayers.add(layer)
            }

            // The flag is checked again when the Runnable runs, so a cancel that arrives after
            // posting but before delivery still turns the result into onCancelled.
            MainThread.getInstance().post(Runnable {
                if (isCancelled) {
                    onCancelled(callback)
                    return@Runnable
                }
                callback.onLoaded(callbackLayers)
            })
        }
    }

    /**
     * Posting keeps the cancel report on the main thread, whichever thread notices the flag.
     */
    private fun onCancelled(callback: OpenItemCallback) {
        MainThread.getInstance().post(Runnable { callback.onCancelled() })
    }

    fun cancel() {
        isCancelled = true
    }

    /**
     * Runs on the executor thread and reports synchronously through the given callback. Some paths
     * return without any report: a null encryption state, other encryption states, START_DATE on a
     * non-DateItem, and unlisted access reasons.
     */
    private fun openItem(layerItem: LayerItem, callback: OpenItemCallback) {
        try {
            val layers = layerItem.createLayers()
            val legendLayers = ArrayList<LegendLayerImpl>()
            for (layer in layers) {
                // A layer that isn't a LegendLayerImpl throws ClassCastException here, which lands
                // in the generic Exception branch as onFailed.
                legendLayers.add(layer as LegendLayerImpl)
            }
            // Checked after the layers are built, so a cancel made while building discards them.
            if (isCancelled) {
                onCancelled(callback)
                return
            }
            callback.onLoaded(legendLayers)
        } catch (e: FileNotFoundException) {
            val source = layerItem.source
            if (source is BasicGallerySource) {
                val state = (source as? BasicGallerySource)?.encryptionState ?: return
                // NONE or AVAILABLE asks the caller to download, and UNAVAILABLE reports an
                // invalid key.
                if (state === EncryptionState.NONE || state === EncryptionState.AVAILABLE) {
                    callback.onDownload(layerItem)
                } else if (state === EncryptionState.UNAVAILABLE) {
                    callback.onInvalid(layerItem, CMTypes.InvalidCmfType.KEY)
                }
            } else {
                // A missing file whose source isn't a gallery source becomes a plain failure.
                callback.onFailed(
                    Message(
                        R.string.header_sorry,
                        e.toDebugText(R.string.msg_open_failed, "1111"))
                )
            }
        } catch (e: AccessException) {
            when (e.reason) {
                AccessException.Reason.START_DATE -> {
                    // START_DATE on an item that isn't a DateItem reports nothing, because no
                    // start date is available to show.
                    val dateItem = layerItem as? DateItem ?: return
                    val msg = DateUtils.longToStringDate(dateItem.startDate, 2)
                    val detail = ADE.getString(R.string.msg_start_date, msg)
                    callback.onFailed(Message(R.string.header_attention, detail))
                }
                AccessException.Reason.EXPIRED_DATE -> {
                    val message = ADE.getString(R.string.msg_expired_date)
                    callback.onFailed(Message(R.string.header_attention, message))
                }
                AccessException.Reason.INVALID_DEVICE_ID -> callback.onInvalid(
                    layerItem,
                    CMTypes.InvalidCmfType.DEVICE_ID
                )
                // A wrong password asks the caller to unlock the item rather than failing it.
                AccessException.Reason.INVALID_PASSWORD -> callback.onUnlock(layerItem)
                AccessException.Reason.INVALID_KEY -> callback.onInvalid(
                    layerItem,
                    CMTypes.InvalidCmfType.KEY
                )
                else -> {
                }
            }
        } catch (e: Exception) {
            // isImport only changes the failure wording.
            val msg = if (isImport) R.string.msg_open_failed_this_file else R.string.msg_open_failed
            callback.onFailed(
                Message(
                    R.string.header_sorry,
                    e.toDebugText(msg, "0000")
                )
            )
        }
    }
}
