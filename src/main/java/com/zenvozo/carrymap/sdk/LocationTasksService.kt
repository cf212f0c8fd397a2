/*
 * Runs location tasks in a background Android service. It keeps a device location provider
 * tracking, passes each new fix to the tasks held by the shared controller, and copies their
 * graphic results onto every live map view. Fixes come from the provider listener only while no
 * live map renderer engine is attached. After onStart finds a MapView renderer, that engine's
 * listener delivers the fixes. Changes to the task list dispose removed tasks, drop their
 * graphics, and stop the service once no MAJOR task is left. graphicsMap maps each task id to its
 * drawn graphic id and is touched from background, main and callback threads.
 */
package com.zenvozo.carrymap.sdk

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.landelin.elitemap.LocationEngine
import com.zenvozo.carrymap.gps.FixType
import com.zenvozo.carrymap.gps.LocationResult
import com.zenvozo.carrymap.gps.Settings
import com.zenvozo.carrymap.gps.SimpleLocationListener
import com.zenvozo.carrymap.gps.creators.DefaultCreator
import com.zenvozo.carrymap.gps.provider.ILocationProvider
import com.zenvozo.carrymap.sdk.map.manager.graphics.Graphics
import com.zenvozo.carrymap.sdk.map.manager.location.LocationManager
import com.zenvozo.carrymap.sdk.map.renderer.LocationRenderer
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.threading.MainThread
import com.zenvozo.threading.SerialBackgroundThread
import java.util.concurrent.ConcurrentHashMap

class LocationTasksService : Service() {

    /**
     * Computed from TAG, so startForeground and later NotificationManager.notify calls use the
     * same id and each update replaces the one foreground notification.
     */
    val notificationId = TAG.hashCode()

    /**
     * Set by createMapMover and cleared by removeMapMover. While it has an undisposed renderer,
     * provider fixes are ignored and fixes arrive through locationListener instead.
     */
    @Volatile
    private var mapLocationEngine: LocationEngine? = null

    /**
     * Holds the last accepted NEWEST fix. handle rejects anything older, and createMapMover seeds
     * a newly attached engine with it.
     */
    @Volatile
    var currentLocation: LocationResult? = null
        private set

    open inner class Binder : android.os.Binder() {

        fun bind(bindCallback: BindCallback?) {
            // The outer service is handed to the callback synchronously. A null callback does
            // nothing.
            bindCallback?.onBindLoaded(this@LocationTasksService)
        }

    }

    private val binder = Binder()

    private var tasksSub: IObservable.ISubscription? = null

    private var notification: Notification? = null

    private var isForegroundStarted = false

    private var notificationText = ""

    /**
     * Null until the first posted update, which notify treats as due.
     */
    private var lastNotificationTime: Long? = null

    private var locationProvider: ILocationProvider? = null

    private val graphicsMap = ConcurrentHashMap<String, Int>()

    /**
     * Registered by onStart when a MapView has no renderer yet. Once a renderer is created, its
     * engine becomes the map mover.
     */
    private val rendererListener = object : LocationManager.Listener {

        override fun onOutsideLocation() = Unit

        override fun onRendererCreated(locationRenderer: LocationRenderer) = createMapMover(locationRenderer)

        override fun onChangePanMode(
            previousPanMode: LocationManager.PanMode,
            currentPanMode: LocationManager.PanMode
        ) = Unit

    }

    private val providerLocationListener = object : SimpleLocationListener() {

        override fun onLocationChanged(result: LocationResult) {
            // The provider is the fallback source: a fix is handled only when no engine is
            // attached or its renderer is disposed, and it is marked as not from the renderer.
            if (mapLocationEngine?.locationRenderer == null || mapLocationEngine?.locationRenderer?.isDispose == true) handle(
                result, false
            )
        }

    }

    private val locationListener = object : SimpleLocationListener() {

        override fun onLocationChanged(result: LocationResult) = handle(result, true)

    }

    override fun onCreate() {
        super.onCreate()

        locationProvider = DefaultCreator()
            .build(applicationContext, Settings(), null)

        // Sets the global track interval to 3000 ms before tracking starts. onDestroy resets it to
        // null.
        Settings.TrackInterval = 3000L

        locationProvider?.apply {
            // startTrack begins continuous updates, and requestLocation asks for a fix right away.
            startTrack()
            requestLocation()
            addListener(providerLocationListener)
        }

        tasksSub = controller.subscribe(object : IObserver<Array<LocationTaskEntry>> {

            override fun onNext(next: Array<LocationTaskEntry>, previous: Array<LocationTaskEntry>) {
                // Finds tasks present in previous but missing from next. For example, previous [A,
                // B] and next [B] dispose A and remove A's graphic id from every map view.
                val removeIds = ArrayList<Int>()
                previous.forEach { entry ->
                    val task = entry.task
                    val newTask = next.firstOrNull { newEntry -> newEntry.task.taskId == task.taskId }
                    if (newTask == null) {
                        task.dispose()
                        graphicsMap[task.taskId]?.let { removeIds.add(it) }
                        graphicsMap.remove(task.taskId)
                    }
                }
                controller.lifecycle.mapViews.forEach {
                    val view = it.get()
                    val graphicsManager = view?.trackManager?.graphicsManager
                    removeIds.forEach { id -> graphicsManager?.removeGraphics(id) }
                }
                // Stops the service, and skips the notification, as soon as no MAJOR task remains.
                // stopSelf leads to onDestroy.
                if (next.none { it.task.priority == LocationTask.Priority.MAJOR }) {
                    stopSelf()
                    return
                }
                // Posted to the main looper. required=true bypasses the throttle.
                Handler(Looper.getMainLooper()).post { notify(true) }
            }

        })
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onUnbind(intent: Intent?): Boolean {
        super.onUnbind(intent)
        // Returning true lets the system call onRebind when clients bind again.
        return true
    }

    override fun onDestroy() {
        // Unsubscribes first so the task observer stops running during teardown.
        tasksSub?.unsubscribe()

        isForegroundStarted = false

        controller.currentValue.forEach { it.task.dispose() }

        // Map cleanup errors are swallowed so the provider teardown and super.onDestroy still run.
        try {
            controller.lifecycle.mapViews.forEach {
                val view = it.get()
                val graphicsManager = view?.trackManager?.graphicsManager
                graphicsMap.forEach { graphicsManager?.removeGraphics(it.value) }
                view?.let(::removeRendererListener)
            }

            graphicsMap.clear()

            removeMapMover()
        } catch (e: Exception) {
        }

        Settings.TrackInterval = null
        locationProvider?.removeListener(providerLocationListener)
        locationProvider?.stopTrack()
        locationProvider = null

        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // The intent's notification is kept only when the controller builds none. If
        // buildNotification returns null on the first start, startForeground is skipped and
        // isForegroundStarted stays false.
        notification = intent.getParcelableExtra(KEY_INTENT_NOTIFICATION)
        if (!isForegroundStarted) {
            controller.buildNotification(application)?.let {
                notification = it.first
                notificationText = it.second
                startForeground(notificationId, notification!!)
                isForegroundStarted = true
            }
        } else notify(true)
        // The system redelivers the last intent if it restarts the service after killing it.
        return START_REDELIVER_INTENT
    }

    /*--------------------------------------------------*/

    internal fun notify(required: Boolean) {
        // Nothing is posted before the service is in the foreground.
        if (!isForegroundStarted) return

        val currentNotificationTime = System.currentTimeMillis()
        val lastNotificationTime = lastNotificationTime

        fun updateNotification() {
            val notificationResult = controller.buildNotification(application) ?: return
            // Identical text is not reposted, and the timestamp moves only when a notification is
            // actually sent.
            if (notificationText == notificationResult.second) return
            this.lastNotificationTime = currentNotificationTime
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationText = notificationResult.second
            manager.notify(notificationId, notificationResult.first)
        }

        // With NOTIFICATION_DELAY_MS at 1000 and the last post at t=5000, a non-required call at
        // 5600 is skipped and one at 6000 posts.
        if (required || lastNotificationTime == null || currentNotificationTime - lastNotificationTime >= NOTIFICATION_DELAY_MS) updateNotification()
    }

    fun handle(result: LocationResult, fromRenderer: Boolean) {
        // Only NEWEST fixes are handled.
        if (result.fixType != FixType.NEWEST) return

        val currentLocation = currentLocation
        val currentNativeLocation = currentLocation?.location
        val nextLocation = result.location

        // A fix older than the current one is dropped. An equal timestamp is still accepted.
        if (currentNativeLocation != null && currentNativeLocation.time > nextLocation.time) return

        this.currentLocation = result

        val tasks = controller.currentValue

        // The default filter result is computed at most once per fix and shared by every task
        // without a custom filter.
        var lazyLocationFilter: Boolean? = null

        // Tasks that have not been updated yet always get the location; the others go through their filter.
        val updateTasks = tasks.filter { entry ->
            if (!entry.task.didUpdate) return@filter true
            entry.task.customFilter?.filterLocation(nextLocation) ?: run {
                lazyLocationFilter
                    ?: LocationFilter.DEFAULT.filterLocation(nextLocation).also { lazyLocationFilter = it }
            }
        }

        if (updateTasks.isEmpty()) return

        val bearing = currentNativeLocation?.bearingTo(result.location)

        // Each task enters before its update and leaves either in its callback or on an exception.
        // The notify block runs after every task has left, with results keyed by task id.
        val dispatchGroup = DispatchGroup(true)
        val tasksResults = ConcurrentHashMap<String, LocationTask.TaskResult>()

        updateTasks.forEach { locationTaskEntry ->
            val task = locationTaskEntry.task

            dispatchGroup.enter()
            // Set before the update, so later fixes go through the filter even if this update
            // throws.
            task.didUpdate = true

            try {
                task.updateLocation(nextLocation, currentNativeLocation) {
                    tasksResults[task.taskId] = it
                    dispatchGroup.leave()
                }
            } catch (e: Exception) {
                dispatchGroup.leave()
                SDK.logException(e)
            }
        }

        // Applies all collected results together, then asks for a throttled notification update.
        dispatchGroup.notify {
            tasksResults.forEach {
                handleTaskResult(it.key, it.value)
            }

            notify(false)
        }
    }

    internal fun handleTaskResult(
        taskId: String,
        result: LocationTask.TaskResult
    ) {
        // Ignores the result if the task was removed from the controller while its update ran.
        val task = controller.currentValue.firstOrNull { it.task.taskId == taskId }?.task ?: return

        val graphicId = graphicsMap[task.taskId]

        if (result is LocationTask.TaskResult.REMOVE_GRAPHIC) {
            graphicId?.let {
                controller.lifecycle.mapViews.forEach {
                    it.get()?.trackManager?.graphicsManager?.removeGraphics(graphicId)
                }
            }
            graphicsMap.remove(task.taskId)
        } else if (result is LocationTask.TaskResult.ADD_GRAPHIC) {
            // For each live view: with no recorded graphic, a new one is added. With the same id,
            // only the geometry is updated in place. With a different id, the old graphic is
            // replaced. Only the last two cases call invalidate.
            controller.lifecycle.mapViews.forEach {
                val mapView = it.get() ?: return@forEach
                val graphicsManager = mapView.trackManager?.graphicsManager ?: return@forEach
                if (graphicId == null) graphicsManager.putGraphics(
                    Graphics(
                        result.id,
                        result.geometry,
                        result.symbol.invoke(mapView)
                    )
                ) else if (graphicId == result.id) {
                    with(graphicsManager.getGraphics(graphicId)) {
                        this.geometry = result.geometry
                    }
                    graphicsManager.invalidate(MESSAGE_GEOMETRY_DID_UPDATE)
                } else {
                    graphicsManager.removeGraphics(graphicId)
                    graphicsManager.putGraphics(
                        Graphics(
                            result.id,
                            result.geometry,
                            result.symbol.invoke(mapView)
                        )
                    )
                    graphicsManager.invalidate(MESSAGE_GEOMETRY_DID_UPDATE)
                }
            }

            // Only ADD_GRAPHIC records the id. A REMOVE_GRAPHIC result drops the `graphicsMap`
            // entry.
            graphicsMap[task.taskId] = result.id
        }
    }

    private fun createMapMover(locationRenderer: LocationRenderer) {
        // Does nothing if the renderer has no engine. Otherwise the listener moves from the
        // previous engine to this one, so only one engine feeds locationListener.
        val engine = locationRenderer.engine ?: return
        mapLocationEngine?.removeListener(locationListener)
        mapLocationEngine = engine

        // Seeds the new engine with the last fix before listening, so it starts from a known
        // position.
        currentLocation?.let { mapLocationEngine?.setLocation(it, true) }
        mapLocationEngine?.addListener(locationListener)
    }

    private fun removeMapMover() {
        // Clearing the engine lets providerLocationListener handle fixes again.
        mapLocationEngine?.removeListener(locationListener)
        mapLocationEngine = null
    }

    /**
     * onStart registers the renderer listener only while the renderer is missing, and removing an
     * absent listener throws.
     */
    private fun removeRendererListener(mapView: MapView) {
        try {
            mapView.locationManager.removeListener(rendererListener)
        } catch (e: IllegalStateException) {
        }
    }

    /*--------------------------------------------------*/

    fun onStop(mapView: MapView) {
        // Removes graphics on the serial background thread, then detaches the listener on the main
        // thread.
        SerialBackgroundThread.getInstance().post {
            val graphicsManager = mapView.trackManager?.graphicsManager

            graphicsMap.forEach {
                graphicsManager?.removeGraphics(it.value)
            }

            MainThread.getInstance().post {
                removeRendererListener(mapView)
                // The mover is dropped only if it belongs to this MapView's renderer, so stopping
                // another view keeps the active engine.
                if (mapLocationEngine?.locationRenderer === mapView.locationManager.locationRenderer) {
                    removeMapMover()
                }
            }
        }
    }

    fun onStart(mapView: MapView) {
        // Re-adds each task's current graphic on the background thread and records its id before
        // the map hookup runs on the main thread.
        SerialBackgroundThread.getInstance().post {
            controller.currentValue.forEach { entry ->
                entry.task.getGraphic(mapView)?.let { graphic ->
                    mapView.trackManager?.graphicsManager?.putGraphics(graphic)
                    graphicsMap[entry.task.taskId] = graphic.id
                }
            }

            MainThread.getInstance().post {
                try {
                    // Requests a single provider fix only while no engine is supplying locations.
                    if (mapLocationEngine == null) locationProvider?.requestLocation()

                    val locationManager = mapView.locationManager

                    locationManager.locationProvider.start(null, null, null)

                    locationManager.locationRenderer.let {
                        // With no renderer yet, waits for rendererListener to report one.
                        // Otherwise attaches the renderer's engine right away.
                        if (it == null) locationManager.addListener(rendererListener)
                        else createMapMover(it)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }


    /*--------------------------------------------------*/

    companion object {

        @JvmStatic
        val controller = LocationTasksController()

        /**
         * Minimum milliseconds between notification updates that are not required.
         */
        private const val NOTIFICATION_DELAY_MS = 1000

        val TAG: String = LocationTasksService::class.java.name
        /**
         * Intent extra key for a notification passed to onStartCommand.
         */
        val KEY_INTENT_NOTIFICATION = "$TAG.key_intent_notification"

        /**
         * Message passed to the graphics manager's invalidate after a task graphic's geometry
         * changes.
         */
        val MESSAGE_GEOMETRY_DID_UPDATE = "$TAG.message_geometry_did_update"

    }

    interface BindCallback {
        /**
         * Receives the service when a client calls bind on the Binder.
         */
        fun onBindLoaded(service: LocationTasksService)
    }


}
