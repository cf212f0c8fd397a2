/*
 * Turns messages and requests from a paired watch into actions in the phone app. onMessageReceived
 * maps the message path to a WearCommand and logs analytics, then obtainReceivedCommand requires
 * an item from getLastProjectOrMap and may ask the watch to open the map first. executeCommand
 * reports failed permission checks, then either forwards the command to a visible main activity by
 * broadcast, sends a permission or GPS broadcast, or does the feature, track or target work
 * itself. Track work runs in serviceScope, which onDestroy cancels, and any created layer goes
 * through finishCreation. onRequest answers settings requests with a completed Task when no
 * location task is running.
 */
package com.zenvozo.cm_wear_service

import android.content.Context
import android.content.Intent

import androidx.core.content.edit
import androidx.preference.PreferenceManager

import com.zenvozo.ade.core.message.Message
import com.zenvozo.carrymap.controls.core.explorer2.item.Item
import com.zenvozo.carrymap.controls.core.explorer2.source.Source
import com.zenvozo.carrymap.controls.core.keeper.Keeper
import com.zenvozo.carrymap.sdk.LocationTasksService
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.cm_basic.ActivityLifecycleState
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_project_session.ProjectManager
import com.zenvozo.cm_project_session.SaveProjectInteractor
import com.zenvozo.cm_target.CalloutLocationTask.Companion.ACTION_SEND_SETTINGS
import com.zenvozo.cm_types.BasicProjectItem
import com.zenvozo.cm_wear_shared.SharedState
import com.zenvozo.cm_wear_shared.WearCommand
import com.zenvozo.cm_wear_shared.WearCommand.FAST_FEATURE
import com.zenvozo.cm_wear_shared.WearCommand.START_TRACK
import com.zenvozo.cm_wear_shared.WearCommand.START_TRACK_POLYGON
import com.zenvozo.cm_wear_shared.WearCommand.STOP_TRACK
import com.zenvozo.cm_wear_shared.WearCommand.STOP_TARGET
import com.zenvozo.cm_wear_shared.WearCommand.SEND_SETTINGS
import com.zenvozo.cm_wear_shared.WearCommand.TARGET_MODE_CHANGE
import com.zenvozo.cm_wear_shared.WearCommand.Companion.ACTION_ASK_LOCATION_PERMISSION
import com.zenvozo.cm_wear_shared.WearCommand.Companion.ACTION_ASK_TRACK_PERMISSION
import com.zenvozo.cm_wear_shared.WearCommand.Companion.ACTION_SAVE_PROJECT
import com.zenvozo.cm_wear_shared.WearCommand.Companion.ACTION_TURN_ON_GPS
import com.zenvozo.cm_wear_shared.WearCommand.Companion.LEGEND_LAYER_EXTRA_KEY
import com.zenvozo.cm_wear_shared.WearCommand.Companion.WEAR_COMMAND_ACTION
import com.zenvozo.cm_wear_shared.WearCommand.Companion.WEAR_COMMAND_EXTRA_KEY
import com.zenvozo.cm_wear_shared.WearMessage
import com.zenvozo.cm_wear_shared.WearMessage.Error
import com.zenvozo.cm_wear_shared.WearMessage.OpenMapQuestion
import com.zenvozo.cm_wear_shared.WearRequest
import com.zenvozo.cm_wear_shared.WearRequest.ASK_SETTINGS
import com.zenvozo.cm_wear_shared.WearableMessageSender
import com.zenvozo.cmprj.ProjectSource
import com.zenvozo.cmstandard_settings.SettingsManager
import com.zenvozo.threading.IBackgroundThread
import com.zenvozo.threading.IMainThread
import com.zenvozo.threading.MainThread
import com.zenvozo.threading.SerialBackgroundThread
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class WearCommandListener : WearableListenerService() {

    /**
     * SupervisorJob keeps one failing launched job from cancelling the scope and the other track
     * jobs, and Dispatchers.IO keeps that work off the main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onMessageReceived(event: MessageEvent) {
        val messagePath = event.path
        // getByPath gives null for a path it does not know, and the watch then gets an error
        // instead of an action.
        val command = WearCommand.getByPath(messagePath)
        // Runs before the null check, so even an unknown path counts toward the first-connection
        // event.
        log(command)
        if (command == null) {
            WearableMessageSender.send(this, Error("Feature no implemented"))
        } else {
            obtainReceivedCommand(command, messagePath)
        }
    }

    private fun obtainReceivedCommand(command: WearCommand, messagePath: String) {
        // Without an item no command runs, OPEN_MAP included, and the watch is only told to open a
        // map or project.
        val lastProjectItem = getLastProjectOrMap(this)
        if (lastProjectItem == null) {
            sendMessage(Error(getString(R.string.wear_open_map_or_project)))
        } else {
            when (command) {
                FAST_FEATURE,
                START_TRACK,
                START_TRACK_POLYGON -> {
                    // Commands that create data need the main activity at least CREATED. Otherwise
                    // the watch gets an OpenMapQuestion carrying the command, and nothing runs
                    // now.
                    if (!isMainActivityCreated()) {
                        val lastProjectName = lastProjectItem.name.toString()
                        sendMessage(OpenMapQuestion(lastProjectName, command))
                        return
                    }
                }

                // These commands pass the when unchanged and reach executeCommand below.
                STOP_TRACK,
                STOP_TARGET,
                SEND_SETTINGS,
                TARGET_MODE_CHANGE -> {/*NOP*/}

                // OPEN_MAP wraps the real command in its subpath. The inner command runs at once
                // and skips the activity check made for FAST_FEATURE and the track commands.
                WearCommand.OPEN_MAP -> {
                    val openMapCommand = WearCommand.getByOpenMapSubpath(messagePath)
                    if (openMapCommand == null) {
                        WearableMessageSender.send(this, Error("Feature no implemented"))
                        return
                    } else {
                        executeCommand(openMapCommand, lastProjectItem)
                        return
                    }
                }
            }
            executeCommand(command, lastProjectItem)
        }
    }

    /**
     * Called with null it only does the first-connection check, as onRequest does.
     */
    private fun log(command: WearCommand?) {
        logFirstOpen()
        when (command) {
            FAST_FEATURE -> CMBasic.logEvent("create_hot_point_watch")
            START_TRACK,
            START_TRACK_POLYGON -> CMBasic.logEvent("gpstrack_start_watch")
            STOP_TRACK -> CMBasic.logEvent("gpstrack_stop_watch")
            STOP_TARGET -> CMBasic.logEvent("target_end_watch")
            TARGET_MODE_CHANGE -> CMBasic.logEvent("target_mode_change_watch")
            else -> {/*NOP*/}
        }
    }

    private fun logFirstOpen() {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val isFirstTimeKey = getString(R.string.settings_was_first_watch_connection)
        // The flag defaults to false, so the event is logged once and the stored true stops later
        // logging.
        val isFirstOpen = pref.getBoolean(isFirstTimeKey, false)
        if (!isFirstOpen) {
            pref.edit {
                putBoolean(isFirstTimeKey, true)
            }
            CMBasic.logEvent("first_open_watch")
        }
    }

    /**
     * The order matters. A failed check is always reported to the watch first. If the main
     * activity is STARTED or RESUMED, it gets the command whatever the check result. Otherwise a
     * failed check gives a permission broadcast in place of the work. Only with checks passed and
     * no visible activity does the service act itself. For example, START_TRACK with the activity
     * CREATED and checks passed reaches startTrack.
     */
    private fun executeCommand(command: WearCommand, lastProjectItem: Item?) {
        val permissionChecker = PermissionChecker(this)
        val cmApp = application as CMBasic.Application<*, *>
        // The same isBackground value goes to both checks, so the message and the broadcast choice
        // agree.
        val isBackground = cmApp.isBackground
        val permissionMessage = permissionChecker.checkPermissions(command, isBackground)
        if (permissionMessage != null) {
            sendMessage(permissionMessage)
        }

        if (isMainActivityState(ActivityLifecycleState.STARTED, ActivityLifecycleState.RESUMED)) {
            sendCommandBroadcast(command)
            return
        }

        if (permissionMessage != null) {
            sendPermissionBroadcast(command, permissionChecker, isBackground)
            return
        }

        // SEND_SETTINGS, TARGET_MODE_CHANGE and OPEN_MAP do nothing here when no activity is
        // visible.
        when (command) {
            FAST_FEATURE -> createFastFeature(lastProjectItem)
            START_TRACK -> startTrack(Geometry.Type.POLYLINE, lastProjectItem)
            START_TRACK_POLYGON -> startTrack(Geometry.Type.POLYGON, lastProjectItem)
            STOP_TRACK -> stopTrack(lastProjectItem)
            STOP_TARGET -> stopTarget()
            else -> {
                /*NOP*/
            }
        }
    }

    /**
     * This when has no else branch, so each new WearCommand value needs a branch here.
     */
    private fun sendPermissionBroadcast(
        command: WearCommand,
        permissionChecker: PermissionChecker,
        isBackground: Boolean
    ) {
        when (command) {
            FAST_FEATURE -> {
                // Without location permission the user is asked for it. With it granted, the
                // failed check is answered by asking to turn on GPS.
                if (!permissionChecker.isLocationPermissionEnabled(isBackground)) {
                    sendBroadcast(Intent(ACTION_ASK_LOCATION_PERMISSION))
                } else {
                    sendBroadcast(Intent(ACTION_TURN_ON_GPS))
                }
            }

            START_TRACK, START_TRACK_POLYGON -> {
                // A track needs location, notifications and foreground service together. If all
                // three are granted, the failure goes to the GPS prompt, otherwise to the track
                // permission request.
                if (permissionChecker.isLocationPermissionEnabled(isBackground)
                    && permissionChecker.isNotificationsEnabled
                    && permissionChecker.isForegroundServiceEnabled
                ) {
                    sendBroadcast(Intent(ACTION_TURN_ON_GPS))
                } else {
                    sendBroadcast(Intent(ACTION_ASK_TRACK_PERMISSION))
                }
            }

            STOP_TRACK -> {/*NOP*/}
            STOP_TARGET -> {/*NOP*/}
            SEND_SETTINGS -> {/*NOP*/}
            TARGET_MODE_CHANGE -> {/*NOP*/}
            WearCommand.OPEN_MAP -> {/*NOP*/}
        }
    }

    private fun sendMessage(message: WearMessage) {
        WearableMessageSender.send(this, message)
    }

    private fun createFastFeature(lastProjectItem: Item?) {
        if (lastProjectItem == null) return
        val fastFeatureMaker = FastFeatureMaker(this, lastProjectItem)
        // The layer made by FastFeatureMaker is passed on to be saved or handed to the UI.
        fastFeatureMaker.createFastFeature { legendLayer ->
            finishCreation(lastProjectItem, legendLayer)
        }
    }

    private fun startTrack(geometryType: Geometry.Type, lastProjectItem: Item?) {
        if (lastProjectItem == null) return
        // If the main activity does not exist, the splash activity is opened while the track
        // starts in the coroutine below.
        if (!isMainActivityCreated()) {
            sendSplashIntent()
        }
        val cmApp = application as CMBasic.Application<*, *>
        val trackMaker = TrackMaker(this, cmApp)
        serviceScope.launch {
            trackMaker.startTrack(geometryType, lastProjectItem)
        }
    }

    private fun stopTrack(lastProjectItem: Item?) {
        if (lastProjectItem == null) return
        val cmApp = application as CMBasic.Application<*, *>
        val trackMaker = TrackMaker(this, cmApp)
        serviceScope.launch {
            // The callback gets the layer built from the stopped track, and it takes the same
            // finishing path as a fast feature.
            trackMaker.stopTrack(lastProjectItem) { legendLayer ->
                finishCreation(lastProjectItem, legendLayer)
            }
        }
    }

    /**
     * A BasicProjectItem gets the layer added to its workspace and saved. On success the splash
     * opens, and on failure the error text goes to the watch. An item with toWearableMapSource
     * sends the layer to the UI instead: by ACTION_SAVE_PROJECT broadcast if the main activity
     * exists, else by the splash intent. For any other item nothing is done with the layer.
     */
    private fun finishCreation(
        lastProjectItem: Item?,
        legendLayer: LegendLayerImpl
    ) {
        if (lastProjectItem is BasicProjectItem) {
            // The cast needs the item's source to be a Source, or it throws.
            val source = lastProjectItem.source as Source
            val projectManager = ProjectManager(source)
            projectManager.workspace.addLayer(legendLayer, true, false)
            val mainThread = MainThread.getInstance() as IMainThread
            val backgroundThread = SerialBackgroundThread.shared() as IBackgroundThread
            SaveProjectInteractor(mainThread, backgroundThread).execute(projectManager.source, object : SaveProjectInteractor.Callback {
                override fun onSaved(source: ProjectSource) {
                    sendSplashIntent()
                }

                override fun onSaving(source: ProjectSource) { /* nop */ }

                override fun onFailed(error: Message) {
                    WearableMessageSender.send(this@WearCommandListener, Error(error.description.toString()))
                }
            })
        } else if (lastProjectItem?.toWearableMapSource != null) {
            if (isMainActivityCreated()) {
                Intent(ACTION_SAVE_PROJECT).apply {
                    // The layer travels inside a Keeper for the intent extra.
                    putExtra(LEGEND_LAYER_EXTRA_KEY, Keeper(legendLayer))
                }.also { application.sendBroadcast(it) }
            } else {
                sendSplashIntent(legendLayer)
            }
        }
    }

    private fun stopTarget() {
        val cmApp = application as CMBasic.Application<*, *>
        val trackMaker = TrackMaker(this, cmApp)
        serviceScope.launch {
            trackMaker.stopTarget()
        }
    }

    override fun onRequest(nodeId: String, path: String, request: ByteArray): Task<ByteArray>? {
        // Passing null only records the first watch connection, so no command event is logged for
        // requests.
        log(null)
        val command = WearRequest.getByPath(path)
        return when (command) {
            // An unknown path gives no response Task.
            null -> null
            ASK_SETTINGS -> {
                // If a location task is running there is no state to send. A broadcast asks for
                // the settings elsewhere, and the request gets null.
                buildSettingsTask()
                    ?: run {
                        applicationContext.sendBroadcast(Intent(ACTION_SEND_SETTINGS))
                        null
                    }
            }
        }
    }

    /**
     * CREATED counts here along with the visible states, unlike the STARTED or RESUMED check in
     * executeCommand.
     */
    private fun isMainActivityCreated(): Boolean = isMainActivityState(
        ActivityLifecycleState.STARTED,
        ActivityLifecycleState.RESUMED,
        ActivityLifecycleState.CREATED
    )

    private fun isMainActivityState(vararg states: ActivityLifecycleState): Boolean {
        val cmApp = application as CMBasic.Application<*, *>
        // An activity with no known state matches no state, so the answer is false.
        val state = cmApp.getActivityState(CMWear.shared.mainActivityClazz) ?: return false
        return states.contains(state)
    }

    private fun sendCommandBroadcast(command: WearCommand) {
        Intent(WEAR_COMMAND_ACTION).apply {
            putExtra(WEAR_COMMAND_EXTRA_KEY, command)
        }.also { applicationContext.sendBroadcast(it) }
    }

    private fun buildSettingsTask(): Task<ByteArray>? {
        val sharedState = buildStateIfServiceInactive(this) ?: return null
        val tcs = TaskCompletionSource<ByteArray>()
        // The Task is completed before it is returned, so the reply is ready at once.
        tcs.setResult(WearableMessageSender.serialize(sharedState))
        return tcs.task
    }

    private fun buildStateIfServiceInactive(context: Context): SharedState? {
        // An empty majors collection means no location task is active. Only then is a state built.
        val inactive = LocationTasksService.controller.majors.isEmpty()
        if (!inactive) return null
        val isCreatingPolygon = SettingsManager(context).isCreatingPolygonByTrack()
        // Only the polygon-by-track setting is filled in, and the first field stays null.
        return SharedState(null, isCreatingPolygon)
    }

    private fun sendSplashIntent(legendLayer: LegendLayerImpl? = null) {
        val cm = CMWear.shared
        val splashActivityClazz = cm.importActivityClazz
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK. The optional
        // layer rides along in a Keeper under the same key as the save broadcast.
        Intent(this, splashActivityClazz).apply {
            action = WEAR_COMMAND_ACTION
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            legendLayer?.let { putExtra(LEGEND_LAYER_EXTRA_KEY, Keeper(it)) }
        }.also { startActivity(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops track coroutines still running when the service is destroyed.
        serviceScope.cancel()
    }
}
