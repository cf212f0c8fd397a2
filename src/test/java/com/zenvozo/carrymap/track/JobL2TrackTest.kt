/*
 * Drives a track recording from the map screen's TRACK control through LocationTasksService.
 * Robolectric runs no real services, so the test builds the service itself and registers its
 * binder for bindService. It also replays the start intent that the tap produces into the service,
 * then feeds simulated GPS fixes while advancing the main looper's clock. A second tap stops
 * recording, and the saved track is then read back from the default GeoPackage.
 */
package com.zenvozo.carrymap.track

import android.Manifest
import android.content.ComponentName
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.fragment.app.FragmentActivity
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.MapFragment
import com.zenvozo.carrymap.sdk.LocationTasksService
import com.zenvozo.carrymap.sdk.TrackLocationTask
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_basic.CopyFilesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** L2: the map screen's TRACK control records a track in the foreground location service, each fix stored; stop saves it. */
@RunWith(RobolectricTestRunner::class)
class JobL2TrackTest {

    @Test
    fun trackFromMapScreenIsStoredAndSaved() {
        val app = AppRun.app
        // Location, notification and foreground-service permissions are granted up front, so
        // starting tracking meets no permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // As the system does: binding the location service reaches the one it runs.
        val service = Robolectric.buildService(LocationTasksService::class.java)
        // Registering this binder makes the app's bindService reach the same instance that the
        // test later starts.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationTasksService::class.java), service.get().onBind(null))
        AppRun.launch()
        val gpkg = CopyFilesManager.toCopy!!.defaultGPKG.destFile
        val map = AppRun.launch(AppRun.mapIntent(AppRun.gpkgLayers(File(gpkg, "Points")))) as FragmentActivity
        val track = map.supportFragmentManager.fragments.filterIsInstance<MapFragment>().single().controls.constrainedControls["TRACK"]!!.view!!

        // The first tap starts tracking. The resulting startService intent is only recorded, so it
        // is passed by hand into the built service.
        track.performClick()
        AppRun.settle()
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationTasksService::class.java.name, started.component?.className)
        // Flags are 0 and the start id is 1.
        service.withIntent(started).create().startCommand(0, 1)
        // Six fixes 11 s apart, stamped with their time and elapsed realtime as a receiver gives them.
        val time = System.currentTimeMillis()
        // Latitude rises by 0.001 per fix, and longitude alternates between 37.61 and 37.611
        // because i % 2 is 0 or 1. Fix 5 is stamped 55,000 ms after the first, and the looper
        // clock moves 11 s between fixes to match.
        for (i in 0 until 6) {
            shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 55.75 + i * 0.001; longitude = 37.61 + i % 2 * 0.001; accuracy = 5f
                this.time = time + i * 11000; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
            AppRun.settle()
        }
        // The task is taken from the service's static controller. A point count of 6 means every
        // simulated fix was stored.
        val task = LocationTasksService.controller.getTask(TrackLocationTask::class.java)!!
        assertEquals(6, task.storage!!.getStorageOutput(task.trackId)!!.trackLine.pointCount)

        // A second tap stops the track; it is saved into the default GeoPackage's track layer.
        track.performClick()
        AppRun.settle()
        // After the second tap the service must have stopped itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // The Tracks layer is reopened from the GeoPackage. The single row means exactly one track
        // was saved, and its geometry is read in WGS84. dispose closes the layer afterwards.
        val tracks = GPKGMapLayer("$gpkg/Tracks").apply { load() }
        val row = tracks.featureClass.getRows().single()
        assertEquals(6, tracks.featureClass.getGeometry(row.oid, SpatialReference.wgs84()).pointCount)
        tracks.dispose()
    }
}
