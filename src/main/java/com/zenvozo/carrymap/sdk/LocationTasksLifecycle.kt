/*
 * Tracks the MapView inside host activities or host fragments and passes its start and stop to a
 * bound LocationTasksService. When fragmentHosts is empty, activity START and STOP events scan the
 * activity's content view; otherwise CREATE and DESTROY only register and unregister fragment
 * callbacks, and those callbacks do the scanning. Both paths prune dead entries from the mapViews
 * deque, add or remove the found view, and call onStart or onStop on the service if it is bound.
 * The constructor binds without creating the service. When the binder loads, the service is stored
 * weakly and onStart is replayed with the most recent live map view.
 */
package com.zenvozo.carrymap.sdk

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks

import com.zenvozo.carrymap.sdk.util.FindViewDirection
import com.zenvozo.carrymap.sdk.util.findView
import com.zenvozo.carrymap.sdk.view.map.MapView

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * fragmentHosts selects the mode: empty means activities are scanned directly, non-empty means
 * only matching fragments are tracked.
 */
class LocationTasksLifecycle(
    mapViewHosts: List<Class<out Activity>>,
    val fragmentHosts: List<Class<out Fragment>> = emptyList()
) : AppLifecycle(mapViewHosts) {

    /**
     * Written from the service connection callbacks and read from lifecycle callbacks, hence
     * volatile; cleared to null on disconnect.
     */
    @Volatile
    internal var service: WeakReference<LocationTasksService>? = null
    /**
     * Newest entries sit at the tail, which the replay in onBindLoaded relies on: with A then B
     * added and B later stopped and removed, a fresh connection starts A.
     */
    val mapViews = ConcurrentLinkedDeque<WeakReference<MapView>>()
    /**
     * Lateinit because onBindingDied passes this same connection back to unbindService and
     * bindService.
     */
    private lateinit var serviceConnection: ServiceConnection
    private val fragmentLifecycleCallbacks: FragmentLifecycleCallbacks =
        object : FragmentLifecycleCallbacks() {
            override fun onFragmentStarted(fm: FragmentManager, fragment: Fragment) {
                // firstOrNull serves only as a match test; fragments of other classes are ignored.
                fragmentHosts.firstOrNull { it.isInstance(fragment) } ?: return

                val mapView = fragment.view?.findView(MapView::class.java, FindViewDirection.DOWN)
                    ?: return

                // Dead references are pruned before each add so the deque does not grow with
                // collected views.
                mapViews.removeAll { it.get() == null }
                mapViews.add(WeakReference(mapView))

                // If the service is not bound yet, this start is covered later by the replay in
                // onBindLoaded.
                service?.get()?.onStart(mapView)
            }

            override fun onFragmentStopped(fm: FragmentManager, fragment: Fragment) {
                fragmentHosts.firstOrNull { it.isInstance(fragment) } ?: return

                val mapView = fragment.view?.findView(MapView::class.java, FindViewDirection.DOWN)

                // Pruning runs even when no MapView is found.
                mapViews.removeAll { it.get() == null }

                mapView ?: return

                // Removes every entry for this view, including duplicates left by repeated starts.
                mapViews.removeAll { it.get() == mapView }

                service?.get()?.onStop(mapView)
            }
        }

    init {

        serviceConnection = object : ServiceConnection {

            // A binder of any other type is ignored and service stays unset.
            override fun onServiceConnected(
                name: ComponentName?,
                service: IBinder?
            ) {
                (service as? LocationTasksService.Binder)
                    ?.bind(object : LocationTasksService.BindCallback {
                        override fun onBindLoaded(service: LocationTasksService) {

                            // Qualified with the outer class because the callback parameter
                            // shadows the property name.
                            this@LocationTasksLifecycle.service =
                                WeakReference(service)

                            // Resume with the most recently added map view that is still alive
                            this@LocationTasksLifecycle.mapViews
                                .findLast { it.get() != null }
                                ?.get()
                                ?.let(service::onStart)
                        }
                    })
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                // Only the service reference is dropped; mapViews is kept so a later connection
                // can replay onStart.
                service = null
            }

            override fun onBindingDied(name: ComponentName?) {
                super.onBindingDied(name)
                // Rebinding with the same connection and flags 0 reconnects only once the service
                // runs again.
                try {
                    SDK.context.unbindService(serviceConnection)
                    SDK.context.bindService(
                        Intent(SDK.context, LocationTasksService::class.java),
                        serviceConnection,
                        0
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onNullBinding(name: ComponentName?) {
                super.onNullBinding(name)
            }
        }
        try {
            // Flags 0 do not create the service, so the connection arrives only after the service
            // has been started elsewhere.
            SDK.context.bindService(
                Intent(SDK.context, LocationTasksService::class.java),
                serviceConnection,
                0
            )
        } catch (e: SecurityException) {
            SDK.context.unbindService(serviceConnection)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityEvent(
        activity: Activity,
        event: Event,
        savedInstanceState: Bundle?
    ) {
        when (event) {

            Event.CREATE -> {
                // The true argument also reports fragments nested inside child fragment managers.
                if (fragmentHosts.isEmpty()) return

                (activity as? FragmentActivity)?.supportFragmentManager
                    ?.registerFragmentLifecycleCallbacks(
                        fragmentLifecycleCallbacks,
                        true
                    )
            }

            Event.START -> {
                // In fragment mode the fragment callbacks handle tracking, so the activity scan is
                // skipped.
                if (fragmentHosts.isNotEmpty()) return

                val view: View =
                    activity.window.decorView
                        .findViewById(android.R.id.content)
                        ?: return

                // Searches downward from the content root for the first MapView.
                val mapView = view.findView(MapView::class.java, FindViewDirection.DOWN)
                    ?: return

                mapViews.removeAll { it.get() == null }
                mapViews.add(WeakReference(mapView))

                service?.get()?.onStart(mapView)

            }

            Event.STOP -> {
                if (fragmentHosts.isNotEmpty()) return

                val view: View =
                    activity.window.decorView
                        .findViewById(android.R.id.content)
                        ?: return

                val mapView = view.findView(MapView::class.java, FindViewDirection.DOWN)

                mapViews.removeAll { it.get() == null }
                mapView ?: return

                mapViews.removeAll { it.get() == mapView }
                service?.get()?.onStop(mapView)

            }

            Event.DESTROY -> {
                // Mirrors CREATE so the callbacks registered there are removed with the activity.
                if (fragmentHosts.isEmpty()) return

                (activity as? FragmentActivity)?.supportFragmentManager
                    ?.unregisterFragmentLifecycleCallbacks(
                        fragmentLifecycleCallbacks
                    )
            }

            else -> Unit
        }
    }
}
