package com.zenvozo.carrymap.sdk

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.GeometryStorage
import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.StorageInput
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.track.repository.TrackKey
import com.zenvozo.cm_target.NotificationResources
import com.zenvozo.cm_target.R
import com.zenvozo.cm_target.TrackUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/** L2: a track runs in the foreground location service, each fix goes into the track GeoPackage; stop ends the service. */
@RunWith(RobolectricTestRunner::class)
@Config(application = com.zenvozo.ade.core.Application::class)
class JobL2TrackTest {

    @Test
    fun trackRecordedByServiceIsStored() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE_LOCATION
        )
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The service that binding reaches once it runs (the controller binds at setup).
        val serviceController = Robolectric.buildService(LocationTasksService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, LocationTasksService::class.java), serviceController.get().onBind(null))
        // As the application sets them up at its start.
        val controller = LocationTasksService.controller
        controller.setup(app, listOf(Activity::class.java))
        val running = app.getString(R.string.msg_track_is_running)
        NotificationResources.shared = NotificationResources(running, "", "", "")

        val input = StorageInput("__GUID", null, "geometry_type", "creation_date", "track_stop_date",
            File(app.filesDir, "test_tracks.gpkg"), "All_tracks", true, null)
        TrackUtils().getServiceTrackStarter(Intent(), Activity::class.java)
            .start(TrackKey("track-1", Geometry.Type.POLYLINE), input, app)

        val started = shadowOf(app).nextStartedService
        assertEquals(LocationTasksService::class.java.name, started.component?.className)
        val service = serviceController.withIntent(started).create().startCommand(0, 1).get()
        assertEquals(running, shadowOf(shadowOf(service).lastForegroundNotification).contentText)

        var time = System.currentTimeMillis()
        for (i in 0 until 2) {
            shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 55.75 + i * 0.001; longitude = 37.61; this.time = time; accuracy = 5f
            })
            time += 11000
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
            waitFor { shadowOf(Looper.getMainLooper()).idle(); recordedPoints() > i }
        }

        controller.removeTask(TrackLocationTask::class.java)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The track stays in its GeoPackage for saving or for the journal.
        assertEquals(2, GeometryStorage(input, app).getStorageOutput("track-1")?.trackLine?.pointCount)
    }

    private fun recordedPoints() = LocationTasksService.controller.getTask(TrackLocationTask::class.java)
        ?.storage?.getStorageOutput("track-1")?.trackLine?.pointCount ?: 0

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
