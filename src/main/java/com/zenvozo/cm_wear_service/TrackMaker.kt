/*
 * Starts and stops track recording and clears the navigation target. startTrack builds an intent
 * that reopens the main activity with the last project's layers, makes a fresh track key, stores
 * it in the track repository and passes it to a service track starter. stopTrack removes the
 * running track task and reads and clears the repository output. If the output has a geometry and
 * every required field is filled, it commits the output as a row, tells the watch and hands a
 * legend layer to the caller.
 */
package com.zenvozo.cm_wear_service

import android.content.Context
import android.content.Intent

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.controls.core.explorer2.item.Item
import com.zenvozo.carrymap.controls.core.explorer2.item.LayerItem
import com.zenvozo.carrymap.controls.core.keeper.Keeper
import com.zenvozo.carrymap.sdk.LocationTasksService
import com.zenvozo.carrymap.sdk.TrackLocationTask
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.carrymap.track.presenter.TrackPresenter
import com.zenvozo.carrymap.track.repository.TrackKey
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_map.BasicMainActivity
import com.zenvozo.cm_map.Notifications
import com.zenvozo.cm_row.GeometryInput
import com.zenvozo.cm_row.StoreRow
import com.zenvozo.cm_row.fields
import com.zenvozo.cm_target.TargetLocationTask
import com.zenvozo.cm_target.TargetRepository
import com.zenvozo.cm_target.TrackUtils
import com.zenvozo.cm_track_journal.TrackJournalUtils
import com.zenvozo.cm_types.BasicProjectItem
import com.zenvozo.cm_wear_shared.WearMessage
import com.zenvozo.cm_wear_shared.WearableMessageSender

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID

class TrackMaker(
    val context: Context,
    val application: CMBasic.Application<*, *>
) {

    /**
     * Each call makes a new random key, so two tracks never share one. The key is set on the
     * repository before start() runs, so both use the same key.
     */
    fun startTrack(type: Geometry.Type, lastProjectItem: Item) {

        val mainActivityIntent: Intent = buildMainActivityIntent(lastProjectItem)

        val trackStarter =
            TrackUtils().getServiceTrackStarter(mainActivityIntent, CMWear.shared.mainActivityClazz)
        val input = TrackJournalUtils.getStorageInput(application)
        val trackKey = TrackKey(
            UUID.randomUUID().toString(),
            type
        )
        val repo =
            TrackPresenter.getRepository(input, true, application)
        repo.trackKey = trackKey
        trackStarter.start(trackKey, input, context)
    }

    private fun buildMainActivityIntent(lastProjectItem: Item): Intent {
        // A hard cast: an item that is not a LayerItem throws ClassCastException here.
        val layers = (lastProjectItem as LayerItem).createLayers()
        return Intent(context, CMWear.shared.mainActivityClazz).apply {
            this.action = BasicMainActivity.KEY_ACTION_ADD_LAYERS
            this.putExtra(BasicMainActivity.KEY_INTENT_PROJECT_SOURCE, lastProjectItem.source as Serializable?)
            this.putExtra(BasicMainActivity.KEY_INTENT_LAYERS_KEEPER, Keeper(layers) as Serializable)
            this.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            this.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
            // The activity opens in a new task, and any existing task is cleared first.
            this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
    }

    fun stopTrack(lastProjectItem: Item, onSave: (LegendLayerImpl) -> Unit) {
        // Only the first TrackLocationTask is used. If none is running, the method returns at once
        // and the repository is left untouched.
        val task = LocationTasksService.controller
            .currentValue
            .find { it.task is TrackLocationTask }?.task as? TrackLocationTask
            ?: return
        LocationTasksService.controller.removeTask(task.taskId)

        val input = TrackJournalUtils.getStorageInput(application)
        val repo = TrackPresenter.getRepository(input, true, application)
        // The output is read before the async clear, so the local reference still holds the
        // finished track.
        val output = repo.output
        repo.clearRepositoryAsync()

        if (output != null) {
            // The safe cast gives null for items that are not BasicProjectItem. If no recent layer
            // is found, the default layer for the output type is used.
            var layer = getRecentLayer((lastProjectItem as? BasicProjectItem), output.type)
            if (layer == null) layer = getDefaultLayer(output.type, true)

            // With no geometry the method returns without saving, but the task is already removed
            // and the repository cleared.
            val geometry = output.geometry ?: return

            val creationDate = output.creationDate
            val stopDate = output.modificationDate

            val storeRow = getTrackStoreRow(layer, geometry, creationDate, stopDate)
            // If a required field is empty, nothing is committed, no message goes to the watch and
            // onSave is never called.
            if (storeRow.isNecessaryFieldsFilled()) {
                storeRow.applyGeometry(GeometryInput.FINISH(geometry))
                storeRow.commit()
                WearableMessageSender.send(context, WearMessage.TrackSaved)
                onSave.invoke(buildLegendLayerGPKG(layer))
            }
        }
    }

    /**
     * A field counts as missing only if it is non-nullable, visible, and its value is null or
     * prints as an empty string. For example, a visible non-nullable field holding "" returns
     * false, while the same field hidden passes. With no fields, the result is true.
     */
    private fun StoreRow.isNecessaryFieldsFilled(): Boolean {
        for (field in this.fields) {
            val value = this.getValue(field.field)
            when {
                // Skip if field nullable
                field.field.isNullable -> continue
                // Skip if field is not visible
                !field.field.isVisible -> continue
                // Skip if field is not empty
                value != null && value.toString() != "" -> continue
                // Otherwise, a required field is missing
                else -> return false
            }
        }
        return true
    }

    private fun getTrackStoreRow(
        mapLayer: GPKGMapLayer?,
        geometry: Geometry,
        creationDate: Calendar,
        stopDate: Calendar?
    ): StoreRow {

        return StoreRow(
            StoreRow.InitData.WithGeometry.ForTrack(
                geometry,
                mapLayer,
                false,
                creationDate,
                stopDate
            )
        ).apply {
            // Only POLYLINE tracks get a default name: the auto-name resource followed by the
            // creation time as day.month.year and 24-hour hours:minutes. Every other type, and a
            // null type, gets no default name.
            this.setDefaultName {
                when (geometry.type) {
                    Geometry.Type.EMPTY -> null
                    Geometry.Type.POINT -> null
                    Geometry.Type.POLYGON -> null
                    Geometry.Type.MULTIPOINT -> null
                    null -> null
                    Geometry.Type.POLYLINE -> {
                        "${ADE.getResources().getString(R.string.track_saving_auto_name)} ${
                            SimpleDateFormat(
                                "dd.MM.yyyy HH:mm",
                                Locale.US
                            ).format(creationDate.time)
                        }"
                    }
                }
            }
            this.initialGeometry = geometry
            this.shouldHintUser = false
        }
    }

    /**
     * Clears the stored target point, removes every TargetLocationTask by class and sends the
     * delete-target notification.
     */
    fun stopTarget() {
        val repo = TargetRepository(context)
        repo.targetPoint = null
        LocationTasksService.controller.removeTask(TargetLocationTask::class.java)
        Notifications.ACTION_DELETE_TARGET_FEATURE().send("")
    }
}
