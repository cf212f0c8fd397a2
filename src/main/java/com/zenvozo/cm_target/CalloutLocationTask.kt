/*
 * Computes location info for every location update and sends it on when it changes. Each update
 * takes the position, the running target task and the running track task, and passes them to
 * DataProducer.main on the OnlyLastExecutor. A result that differs from lastInfo is stored there,
 * then sent to the wearable as a SharedState and sent in-app as a local broadcast. A receiver
 * registered on the first update lets other code ask for either message to be sent again. dispose
 * clears lastInfo, sends one final state and unregisters the receiver.
 */
package com.zenvozo.cm_target

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.zenvozo.carrymap.sdk.LocationTask
import com.zenvozo.carrymap.sdk.LocationTasksService
import com.zenvozo.carrymap.sdk.OnlyLastExecutor
import com.zenvozo.carrymap.sdk.SDK
import com.zenvozo.carrymap.sdk.TrackLocationTask
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.cm_location_info.data.DataProducer
import com.zenvozo.cm_location_info.data.LocationInfo
import com.zenvozo.cm_location_info.model.GeometryInfoResources
import com.zenvozo.cm_settings.ISettingsManager
import com.zenvozo.cm_wear_shared.SharedState
import com.zenvozo.cm_wear_shared.SharedTargetState
import com.zenvozo.cm_wear_shared.SharedTrackState
import com.zenvozo.cm_wear_shared.WearableMessageSender

class CalloutLocationTask(val settings: ISettingsManager, val resources: GeometryInfoResources): LocationTask() {

    companion object {
        val TAG = CalloutLocationTask::class.java.name
        /**
         * Built from the class name, so it reads
         * "com.zenvozo.cm_target.CalloutLocationTask.action_send_settings"; a broadcast with this
         * action makes the receiver resend the shared state.
         */
        val ACTION_SEND_SETTINGS = "${TAG}.action_send_settings"
    }

    init {
        customFilter = AngleLocationFilter()
    }

    override val priority = Priority.MINOR

    /**
     * Null until the first updateLocation call, and null again after dispose.
     */
    @Volatile private var broadcastReceiver: BroadcastReceiver? = null

    /**
     * Latest computed info, compared with each new result so an unchanged result sends nothing;
     * set to null by dispose and whenever neither a track nor a target task is running.
     */
    @Volatile var lastInfo: LocationInfo? = null

    private val executor = OnlyLastExecutor()

    /**
     * The runtime class name, so every instance of this class reports the same id.
     */
    override val taskId: String = javaClass.name

    override fun dispose() {
        lastInfo = null
        sendSharedState()
        // Unregisters only if updateLocation has registered a receiver, so disposing a task that
        // was never updated skips this step.
        broadcastReceiver?.let { SDK.getContext().unregisterReceiver(it) }
        broadcastReceiver = null
    }

    override fun updateLocation(location: Location, previous: Location?, completion: (TaskResult) -> Unit) {
        // The receiver is registered on the first update rather than at construction, so a task
        // that never gets a location holds no receiver.
        if (broadcastReceiver == null) {
            val receiver = object: BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    when (intent?.action) {
                        ACTION_SEND_SETTINGS -> {
                            sendSharedState()
                        }
                        DataProducer.ServiceDataProducer.ACTION_SEND_GEOMETRY_INFO_BROADCAST -> {
                            sendInfoBroadcast()
                        }
                    }
                }
            }
            val filter = IntentFilter(ACTION_SEND_SETTINGS)
                filter.addAction(DataProducer.ServiceDataProducer.ACTION_SEND_GEOMETRY_INFO_BROADCAST)
            // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from inside this app.
            ContextCompat.registerReceiver(SDK.getContext(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            broadcastReceiver = receiver
        }
        executor.execute {
            // The running tasks are looked up again on each update, so starting or stopping a
            // target or track shows up in the next result; each is null when no such task is
            // running.
            val target = LocationTasksService.controller.currentValue.firstOrNull { it.task is TargetLocationTask }?.task as? TargetLocationTask
            val track = LocationTasksService.controller.currentValue.firstOrNull { it.task is TrackLocationTask }?.task as? TrackLocationTask
            val info = DataProducer.main.getData(location, target?.target, track, DataProducer.Repository(resources, settings))
            // Only a result that differs by != from the previous one is stored and sent to the
            // wearable and in-app listeners.
            if (lastInfo != info) {
                lastInfo = info
                sendSharedState()
                sendInfoBroadcast()
            }
            // SKIP is reported after every computation, whether or not anything changed.
            completion(TaskResult.SKIP())
        }
    }

    private fun sendSharedState() {
        val track = LocationTasksService.controller.currentValue.firstOrNull { it.task is TrackLocationTask }?.task as? TrackLocationTask
        val target = LocationTasksService.controller.currentValue.firstOrNull { it.task is TargetLocationTask }?.task as? TargetLocationTask
        // With no track and no target running, the stored info is cleared, so the wearable gets a
        // null gpsInfo and the next update counts as a change.
        if (track == null && target == null) {
            lastInfo = null
        }
        // The wearable gets the info only as its toString text.
        val state = buildSharedState(lastInfo?.toString(), track, target)
        WearableMessageSender.send(SDK.getContext(), state)
    }

    private fun sendInfoBroadcast() {
        val intent = Intent(DataProducer.ServiceDataProducer.NOTIFICATION_GEOMETRY_INFO)
        // The extra can be null when a resend is asked for before any info has been computed.
        intent.putExtra(DataProducer.ServiceDataProducer.INFO_EXTRA_KEY, lastInfo)
        LocalBroadcastManager.getInstance(SDK.getContext()).sendBroadcast(intent)
    }

    private fun buildSharedState(gpsInfo: String?, trackTask: TrackLocationTask?, targetTask: TargetLocationTask?): SharedState {
        return SharedState(
            gpsInfo = gpsInfo,
            isPolygonTrackAvailable = settings.isCreatingPolygonByTrack(),
            trackState = if (trackTask != null) {
                // Any geometry type other than POLYGON is reported as LINE.
                val type = if (trackTask.geometryType == Geometry.Type.POLYGON) SharedTrackState.TrackType.POLYGON else SharedTrackState.TrackType.LINE
                val coveredString = trackTask.storage?.getStorageOutput(trackTask.trackId)?.geometry?.let {
                    it.getCoveredString(settings)
                } ?: "--"
                SharedTrackState.ACTIVE(trackTask.trackId, type, coveredString)
            } else {
                SharedTrackState.INACTIVE
            },
            targetState = if (targetTask != null) {
                SharedTargetState.ACTIVE(targetTask.destinationText, targetTask.approachingText)
            } else {
                SharedTargetState.INACTIVE
            }
        )
    }
}
