/*
 * Keeps an observable, ordered list of location tasks and decides when a major task may start the
 * location service. addTask puts major entries at the front and minor ones at the end, and calls
 * start only for the first major task; start checks GPS and permissions, then either starts the
 * service, shows a settings dialog or requests permissions. When permissions come back, the
 * callback set in setup retries a major task and updates or drops its entry. setup should run
 * first: start reads the lateinit lifecycle whenever GPS is off or permissions are missing, and
 * reading it before setup throws. buildNotification turns the current entries' notification parts
 * into one notification.
 */
package com.zenvozo.carrymap.sdk

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.fragment.app.Fragment

import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.carrymap.gps.provider.SystemLocationProvider

/**
 * Manages [LocationTasksService]
 */
public class LocationTasksController : IObservable<Array<LocationTaskEntry>> {
    /**
     * Every change publishes a whole new array through accept. Subscribers start from an empty
     * one.
     */
    private val _obs = SDKObservable(arrayOf<LocationTaskEntry>())
    override val currentValue: Array<LocationTaskEntry>
        get() = _obs.currentValue

    override fun subscribe(observer: IObserver<Array<LocationTaskEntry>>) = this._obs.subscribe(observer)

    /**
     * Null means outside code gets no editor, so the list changes only through this controller's
     * methods.
     */
    override val editor: IObservable.IEditor<Array<LocationTaskEntry>>?
        get() = null

    /**
     * Manage app lifecycle events when accessing permissions, GPS, etc.
     */
    public lateinit var lifecycle: LocationTasksLifecycle
        /**
         * Assigned only by setup, which replaces it on each call.
         */
        private set

    /**
     * Recomputed on each read and kept in list order. Because addTask inserts majors at index 0,
     * the newest major comes first.
     */
    public val majors get() = currentValue.filter { it.task.priority == LocationTask.Priority.MAJOR }.toTypedArray()

    /**
     * Setup [LocationTasksController]
     */
    public fun setup(
        app: Application,
        activityHosts: List<Class<out Activity>>,
        fragmentHosts: List<Class<out Fragment>> = listOf(),
    ) {
        lifecycle = LocationTasksLifecycle(activityHosts, fragmentHosts)
        app.registerActivityLifecycleCallbacks(lifecycle)

        // Picks one major task by notification order. sortedBy puts null orders first, so with
        // orders null, 2 and 1 the task without a notification part is retried.
        lifecycle.permissionsCallback = {
            majors
                .sortedBy { it.task.notificationPart?.order }
                .firstOrNull()?.let { taskEntry ->
                    if (SDK.getContext().isLocationEnabled() && SDK.getContext().isForegroundServiceEnabled()) {
                        // Passes every permission as enabled, so the result depends on GPS and on
                        // SystemLocationProvider's own permission check.
                        val state = start(
                            taskEntry.task,
                            LocationTasksPermission.entries.toSet(),
                        )

                        // Any result other than STARTED drops the task, so it is not retried on
                        // later callbacks.
                        if (state != LocationTask.State.STARTED) {
                            removeTask(taskEntry.task.taskId)
                        } else {
                            val oldTasks = currentValue.toMutableList()

                            // Replaces the entry in place to keep its position; if it was removed
                            // meanwhile (i is -1), nothing is published.
                            val i = oldTasks.indexOfFirst { it.task.taskId == taskEntry.task.taskId }
                            if (i >= 0) {
                                oldTasks[i] = LocationTaskEntry(taskEntry.task, state)

                                _obs.accept(oldTasks.toTypedArray())
                            }
                        }
                    } else {
                        // Location or the foreground service is disabled: the task is dropped, and
                        // the toast appears only if resources and its message are set.
                        removeTask(taskEntry.task.taskId)

                        resources?.let { res ->
                            res.msgNoForegroundServicePermission?.let { message ->
                                Toast.makeText(
                                    SDK.getContext(),
                                    message,
                                    Toast.LENGTH_LONG,
                                ).show()
                            }
                        }
                    }
                }
        }
    }

    /**
     * Resources for messages shown to the user
     */
    public var resources: LocationTasksResources? = null

    /**
     * Small icon to show in the notification
     */
    public var notificationSmallIcon: Int? = null

    /**
     * Volatile makes a write on one thread visible to a later buildNotification read on another.
     */
    @Volatile
    public var pendingIntent: PendingIntent? = null

    private fun start(
        task: LocationTask,
        enabledPermissions: Set<LocationTasksPermission>,
    ): LocationTask.State {
        val allPermissions = LocationTasksPermission.entries.toSet()

        // Example: GPS on and all permissions enabled gives STARTED; GPS off but permissions
        // granted gives LOCATION_IS_OFF; anything else falls through to the permission request.
        if (SystemLocationProvider.isGPSEnabled(SDK.getContext()) && allPermissions == enabledPermissions) {
            SDK.getContext().startService(
                Intent(SDK.getContext(), LocationTasksService::class.java),
            )

            return LocationTask.State.STARTED
        } else if (SystemLocationProvider.arePermissionsGranted(SDK.getContext(), false) &&
            allPermissions == enabledPermissions
        ) {
            resources?.let { res ->
                val activity = lifecycle.currentActivity ?: return LocationTask.State.LOCATION_IS_OFF

                MaterialDialog
                    .Builder(activity)
                    .content(res.msgGpsSettings)
                    .negativeText(res.dlgBtnCancel)
                    .canceledOnTouchOutside(false)
                    .positiveText(res.settingsCaption)
                    .onPositive { _, _ ->
                        activity.startActivity(
                            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                        )
                    }
                    .show()
            }

            return LocationTask.State.LOCATION_IS_OFF
        }

        // The task stays listed as PERMISSIONS_NOT_GRANTED until permissionsCallback restarts or
        // removes it.
        lifecycle.requestPermissions(
            SDK.getContext().locationTasksPermissionsToRequest(
                true,
            ),
        )

        return LocationTask.State.PERMISSIONS_NOT_GRANTED
    }

    /**
     * Only empties the list; it does not stop the service.
     */
    public fun clear() {
        _obs.accept(arrayOf())
    }

    public fun addTask(task: LocationTask) {
        // A duplicate taskId is ignored and the existing entry is kept.
        currentValue.firstOrNull { it.task.taskId == task.taskId }?.let {
            return
        }

        val anyMajorTasks = currentValue.any { it.task.priority == LocationTask.Priority.MAJOR }

        // Only the first major starts anything. If major A is listed, adding major B records
        // STARTED without calling start; minor tasks are always STARTED.
        val state = if (!anyMajorTasks && task.priority == LocationTask.Priority.MAJOR) {
            start(
                task,
                SDK.getContext().getEnabledLocationTasksPermissions(),
            )
        } else {
            LocationTask.State.STARTED
        }

        val oldTasks = currentValue.toMutableList()

        val newTask = LocationTaskEntry(
            task,
            state,
        )

        when (task.priority) {
            LocationTask.Priority.MAJOR -> oldTasks.add(0, newTask)
            LocationTask.Priority.MINOR -> oldTasks.add(newTask)
        }

        _obs.accept(oldTasks.toTypedArray())

        // The entry is published and then removed, so observers see two updates.
        if (state == LocationTask.State.LOCATION_IS_OFF) {
            removeTask(task.taskId)
        }
    }

    /**
     * Get the first current task of type [T]
     */
    public inline fun <reified T : LocationTask> getTask(): T? {
        // Returns the first match in list order, so a major task is found before a minor one.
        for (entry in currentValue) {
            if (entry.task is T) {
                return entry.task
            }
        }

        return null
    }

    /**
     * Non-reified variant for callers that hold a Class object; after the isInstance check, the
     * cast cannot yield null.
     */
    public fun <T : LocationTask> getTask(clazz: Class<T>): T? {
        for (entry in currentValue) {
            if (clazz.isInstance(entry.task)) {
                @Suppress("UNCHECKED_CAST")
                return entry.task as? T
            }
        }

        return null
    }

    public fun removeTask(taskId: String) {
        val oldTasks = _obs.currentValue.toMutableList()

        // Removes every entry with this id and publishes a copy even when nothing matched.
        oldTasks.removeAll { it.task.taskId == taskId }

        _obs.accept(oldTasks.toTypedArray())
    }

    public fun <T : LocationTask> removeTask(clazz: Class<T>) {
        val oldTasks = _obs.currentValue.toMutableList()

        oldTasks.removeAll { clazz.isInstance(it.task) }

        _obs.accept(oldTasks.toTypedArray())
    }

    public fun buildNotification(application: Application): Pair<Notification, String>? {
        val parts = currentValue.mapNotNull { it.task.notificationPart }.sortedBy { it.order }

        val text = parts.mapNotNull { it.text.takeIf { it.isNotEmpty() } }.joinToString("\n")

        val channelSubtext = parts.mapNotNull { it.channelSubName.takeIf { it.isNotEmpty() } }.joinToString("\n")

        // Example: parts with texts "A" and "" and channel names "" and "" give text "A" but an
        // empty channel name, so no notification is built.
        if (text.isEmpty() || channelSubtext.isEmpty()) {
            return null
        }

        val notificationBuilder =
            NotificationCompat.Builder(
                application,
                LocationTasksService.TAG,
            )
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setShowWhen(false)

        notificationSmallIcon?.let { smallIcon ->
            notificationBuilder.setSmallIcon(smallIcon)
        }

        val packageName = application.packageName

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the package name, so later calls re-create the same channel and
            // can update its name to the newly joined subnames.
            NotificationChannel(
                packageName,
                channelSubtext,
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC

                val notificationManager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                notificationManager.createNotificationChannel(this)

                notificationBuilder.setChannelId(packageName)
            }
        }

        // The joined text is returned with the notification so the caller can compare or log it.
        return Pair(notificationBuilder.build(), text)
    }
}
