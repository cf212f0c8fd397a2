package com.zenvozo.cm_wear_service

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.core.manager.explorer.item.CMItem
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_basic.AppDirectories
import com.zenvozo.cm_basic.CopyFilesManager
import com.zenvozo.cm_map.CMMap
import com.zenvozo.cm_recent.Recent
import com.zenvozo.cm_recent.RecentManager
import com.zenvozo.cm_wear_shared.SharedState
import com.zenvozo.cm_wear_shared.WearCommand
import com.zenvozo.cm_wear_shared.WearRequest
import com.zenvozo.cmstandard_settings.SettingsManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.ObjectInputStream

/**
 * L6: the watch's settings request reaches the wear service through its manifest entry and is answered with the state;
 * its open-map fast point command, sent with no fix known yet, stores the point at the first fix.
 */
@RunWith(RobolectricTestRunner::class)
class JobL6WearCommandsTest {

    @Test
    fun watchAsksSettings() {
        val app = AppRun.app
        // As the settings screen's polygon-track switch stores it.
        SettingsManager(app).setCreatingPolygonByTrack(true)
        val path = WearRequest.ASK_SETTINGS.getPath()
        val delivery = Intent(MessageClient.ACTION_MESSAGE_RECEIVED, Uri.parse("wear://watch$path"))
        assertEquals(WearCommandListener::class.java.name, app.packageManager.resolveService(delivery, 0)!!.serviceInfo.name)

        val service = Robolectric.buildService(WearCommandListener::class.java).create().get()
        val answer = service.onRequest("watch", path, ByteArray(0))!!.result
        // No location task runs: the state has no GPS info, the polygon track on, track and target inactive.
        assertEquals(SharedState(null, true), ObjectInputStream(answer.inputStream()).readObject())
    }

    @Test
    fun watchFastPointWaitsForFirstFix() {
        val app = AppRun.app
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        AppRun.launch()
        // The map last opened (a map file in the library), as the recent list keeps it.
        val file = File(AppDirectories.local, "Forest.cmf2")
        AppRun.writeMapFile(file, JSONObject().put("wkid", 4326))
        val map = CMItem.Builder().build(FileSource(file, "cmf2"))!!.also { RecentManager().put(it) }
        app.getSharedPreferences(Recent.OPEN_RECENT, 0).edit().putString(CMMap.shared.RECENT_PROJECT_POINTER, map.source.pointer).commit()
        // The watch asks to open the map and make a fast point; the service receives the message.
        Robolectric.buildService(WearCommandListener::class.java).create().get().onMessageReceived(object : MessageEvent {
            override fun getPath() = WearCommand.getOpenMapPath(WearCommand.FAST_FEATURE)
            override fun getRequestId() = 0; override fun getData() = ByteArray(0); override fun getSourceNodeId() = "watch"
        })
        // No fix is known yet: the point is stored at the first one.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 55.75; longitude = 37.61; accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        AppRun.settle()
        val layer = GPKGMapLayer("${CopyFilesManager.toCopy!!.defaultGPKG.destFile}/Points").apply { load() }
        val point = layer.featureClass.run { getGeometry(getRows().single().oid, SpatialReference.wgs84()).points.single() }
        assertEquals(55.75, point.y, 1e-6)
        layer.dispose()
    }
}
