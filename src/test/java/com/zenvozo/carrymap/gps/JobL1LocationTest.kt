package com.zenvozo.carrymap.gps

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.MapFragment
import com.zenvozo.carrymap.base.R
import com.zenvozo.carrymap.sdk.map.manager.location.LocationManager as MapLocationManager
import com.zenvozo.carrymap.sdk.view.control.LocationButton
import com.zenvozo.cm_basic.CopyFilesManager
import com.zenvozo.cm_map.BasicMainActivity
import com.zenvozo.cm_project_session.ProjectManager
import com.zenvozo.cm_search.SearchBar
import com.zenvozo.cm_types.WMSItem
import com.zenvozo.cm_types.WMSSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** L1: the location button asks for the location permission; once granted it follows the GPS fixes and shows the GPS info callout. */
@RunWith(RobolectricTestRunner::class)
class JobL1LocationTest {

    private fun openMap(): Activity {
        AppRun.launch()
        val gpkg = CopyFilesManager.toCopy!!.defaultGPKG.destFile
        val layers = AppRun.gpkgLayers(File(gpkg, "Points"))
        val intent = AppRun.mapIntent(layers)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        return AppRun.launch(intent)
    }

    private fun <T : View> View.find(type: Class<T>): T? {
        if (type.isInstance(this)) return type.cast(this)
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(type)?.let { return it }
        return null
    }

    private fun tap(view: View) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        AppRun.settle()
    }

    /** The screen draws a frame (the map's location renderer moves on with each). */
    private fun frame(activity: Activity) {
        val view = activity.window.decorView
        view.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(view.width, view.height, android.graphics.Bitmap.Config.ARGB_8888)))
        AppRun.settle()
    }

    @Test
    fun permissionThenFollowingWithGpsInfo() {
        val locationManager = AppRun.app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val map = openMap()
        val button = map.window.decorView.find(LocationButton::class.java)!!

        // No permission yet: the tap asks for it; the user allows.
        tap(button)
        val request = shadowOf(map).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        shadowOf(AppRun.app).grantPermissions(*request.requestedPermissions)
        map.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        AppRun.settle()

        // The replayed tap starts following the location; a fix comes in and is drawn.
        assertEquals(MapLocationManager.PanMode.TRACKING, button.locationManager.panMode)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 55.75; longitude = 37.61; time = System.currentTimeMillis(); accuracy = 5f; altitude = 150.0
        })
        AppRun.settle()
        frame(map)

        // The next tap turns the map with the heading; the GPS info callout shows the elevation (above sea level) and the position.
        tap(button)
        assertEquals(MapLocationManager.PanMode.NAVIGATION, button.locationManager.panMode)
        val callout = AppRun.texts(map).first { it.startsWith("Elevation") }
        assertTrue(callout, callout.endsWith("ft\n55°45'0.00\"N, 37°36'36.00\"E"))
    }

    /** A new point placed at the GPS fix, in a project whose WMS layer can't load (no server): the fix lies in the map, so no "outside the map" question. */
    @Test
    fun pointByGpsBesideLayerThatCannotLoad() {
        shadowOf(AppRun.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = AppRun.app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        AppRun.launch()
        val gpkg = CopyFilesManager.toCopy!!.defaultGPKG.destFile
        // The project opens as from the library: its layers and its source.
        val layers = AppRun.gpkgLayers(File(gpkg, "Points")) + WMSItem(WMSSource("http://127.0.0.1:9/wms")).createLayers()
        val map = AppRun.launch(AppRun.mapIntent(ArrayList(layers))
            .putExtra(BasicMainActivity.KEY_INTENT_PROJECT_SOURCE, ProjectManager.createAutosaved("Trip").source))
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 55.75; longitude = 37.61; time = System.currentTimeMillis(); accuracy = 5f
        })
        AppRun.settle()

        // Add feature -> point, then the GPS button of the coordinates input.
        val controls = (map as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<MapFragment>().single().controls
        controls.constrainedControls["ADD_FEATURE"]!!.view!!.performClick()
        ((shadowOf(AppRun.app).latestPopupWindow.contentView as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        AppRun.settle()
        map.findViewById<View>(R.id.featureCreationViewCoordinatesInputFrame).find(SearchBar::class.java)!!.leftButton.performClick()
        AppRun.settle()

        val texts = AppRun.texts(map)
        assertFalse(texts.toString(), texts.contains(map.getString(R.string.msg_location_out_of_extent_alert)))
    }
}
