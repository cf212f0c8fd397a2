/*
 * Watches activities through the application lifecycle callbacks and forwards each event to the
 * subclass through onActivityEvent. When activityHosts is non-empty, create, start, stop and
 * destroy are limited to instances of those classes. A started host activity becomes
 * currentActivity; it is held weakly and cleared when that same activity stops. Each created host
 * that is a ComponentActivity gets a multiple-permissions launcher. requestPermissions launches
 * the current activity's launcher, and the resulting grant map goes to permissionsCallback.
 */
package com.zenvozo.carrymap.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import java.lang.ref.WeakReference

abstract class AppLifecycle(val activityHosts: List<Class<out Activity>>?): Application.ActivityLifecycleCallbacks {
    @Volatile
    private var _currentActivity: WeakReference<Activity>? = null
    val currentActivity: Activity? get() = _currentActivity?.get()
    /**
     * Keyed by activity instance. An entry is added on create and removed on destroy.
     */
    private val permissionLaunchers = mutableMapOf<Activity, ActivityResultLauncher<Array<String>>>()
    /**
     * One shared callback for all requests. A new non-null callback replaces it; a null argument
     * keeps the previous one.
     */
    var permissionsCallback: ((Map<String, Boolean>) -> Unit)? = null
    enum class Event { CREATE, START, RESUME, PAUSE, STOP, SAVE, DESTROY }

    fun requestPermissions(permissions: Array<String>, callback: ((Map<String, Boolean>) -> Unit)? = null) {
        callback?.let { permissionsCallback = callback }
        // Does nothing when no host activity is started, or when the current one has no launcher
        // because it is not a ComponentActivity.
        _currentActivity?.get()?.let { activity ->
            permissionLaunchers[activity]?.launch(permissions)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // A null or empty activityHosts means every activity counts as a host.
        if (!activityHosts.isNullOrEmpty() && activityHosts.all { it.isInstance(activity).not() }) {
            return
        }
        if (activity is ComponentActivity) {
            // Registering with the activity as LifecycleOwner has to happen before it reaches
            // STARTED, which is why this is done on create.
            val launcher = activity.activityResultRegistry.register(
                "location_tasks_permissions_${activity.javaClass.simpleName}",
                activity,
                ActivityResultContracts.RequestMultiplePermissions()
            ) { permissionsMap ->
                permissionsCallback?.invoke(permissionsMap)
            }

            permissionLaunchers[activity] = launcher
        }

        onActivityEvent(activity, Event.CREATE, savedInstanceState)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // This runs before the host check, so the entry of every destroyed activity is dropped.
        permissionLaunchers.remove(activity)
        if (!activityHosts.isNullOrEmpty() && activityHosts.all { it.isInstance(activity).not() }) {
            return
        }
        onActivityEvent(activity, Event.DESTROY, null)
    }

    /**
     * Unlike create, start, stop and destroy, the pause, resume and save events are forwarded for
     * every activity, host or not.
     */
    override fun onActivityPaused(activity: Activity) {
        onActivityEvent(activity, Event.PAUSE, null)
    }

    override fun onActivityResumed(activity: Activity) {
        onActivityEvent(activity, Event.RESUME, null)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        onActivityEvent(activity, Event.SAVE, outState)
    }

    override fun onActivityStarted(activity: Activity) {
        if (!activityHosts.isNullOrEmpty() && activityHosts.all { it.isInstance(activity).not() }) {
            return
        }
        _currentActivity = WeakReference(activity)
        onActivityEvent(activity, Event.START, null)
    }

    override fun onActivityStopped(activity: Activity) {
        if (!activityHosts.isNullOrEmpty() && activityHosts.all { it.isInstance(activity).not() }) {
            return
        }
        // Cleared only if the stopping activity is still the current one. The next activity can
        // start before the previous one stops, and its reference must stay.
        if (_currentActivity?.get() == activity) {
            _currentActivity = null
        }
        onActivityEvent(activity, Event.STOP, null)
    }

    abstract fun onActivityEvent(
        activity: Activity,
        event: Event,
        savedInstanceState: Bundle?
    )
}
