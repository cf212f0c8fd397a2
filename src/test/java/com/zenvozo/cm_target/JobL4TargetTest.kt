/*
 * Drives the map screen through making a stored point the navigation target and checks what target
 * mode shows. openMap inserts a point into the bundled Points layer and relaunches the map on it.
 * tap turns a map coordinate into a down/up touch pair on the map view. fix feeds a GPS location
 * through the shadow location manager, then draws frames so the screen catches up. The test grants
 * location permissions and enables the provider before opening the map, and starts the location
 * tasks service by hand after choosing the target, because the started service is only recorded,
 * not run.
 */
package com.zenvozo.cm_target

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.R
import com.zenvozo.carrymap.sdk.LocationTasksService
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_basic.CopyFilesManager
import com.zenvozo.cm_identify.mapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** L4: a feature used as the target: the bar shows distance and azimuth, the switch the approach speed; compass and ruler show; cancel ends it. */
@RunWith(RobolectricTestRunner::class)
class JobL4TargetTest {

    /**
     * Writes a point named [name] at longitude 37.6, latitude 55.7 into the default GeoPackage's
     * Points layer and disposes that layer handle. It then launches the map on the same table with
     * NEW_TASK and CLEAR_TASK, so the screen from the first launch is replaced. AppRun.launch()
     * runs first because toCopy is read with !!, which throws while it is null.
     */
    private fun openMap(name: String): Activity {
        AppRun.launch()
        val gpkg = CopyFilesManager.toCopy!!.defaultGPKG.destFile
        val layer = GPKGMapLayer("$gpkg/Points")
        layer.load()
        val fc = layer.featureClass
        val point = Geometry(Geometry.Type.POINT, false, false, fc.spatialReference)
        point.addPoint(GeoPoint(37.6, 55.7, fc.spatialReference))
        fc.insert(mapOf(fc.fieldShape to point, fc.getField("Name") to name))
        layer.dispose()
        val layers = AppRun.gpkgLayers(File(gpkg, "Points"))
        val intent = AppRun.mapIntent(layers)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        return AppRun.launch(intent)
    }

    private fun tap(activity: Activity, point: GeoPoint) {
        val mapView = activity.mapView!!
        // The point is first cast to the map's spatial reference. mapToDevice gives pixels inside
        // the map's first child, so that child's y offset is added to get coordinates in the map
        // view's own frame.
        val p = mapView.mapState.mapToDevice(point.castToProjection(mapView.mapState.spatialReference))
        // Down and up at the same spot 50 ms apart make a single tap; settle then runs the work
        // the tap posted.
        val t = SystemClock.uptimeMillis()
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y + mapView.getChildAt(0).y, 0))
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y + mapView.getChildAt(0).y, 0))
        AppRun.settle()
    }

    /**
     * Depth-first search for the first shown view whose TextView text or content description
     * equals [text]. It returns null if none matches, which the callers turn into a failure with
     * !!.
     */
    private fun View.withText(text: String): View? {
        if (isShown && (this is TextView && this.text.toString() == text || contentDescription?.toString() == text)) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).withText(text)?.let { return it }
        return null
    }

    /**
     * Arguments are latitude first, unlike GeoPoint's x, y order; the location carries the current
     * wall-clock time and a 5 m accuracy.
     */
    private fun fix(map: Activity, lat: Double, lon: Double) {
        val locationManager = AppRun.app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis(); accuracy = 5f
        })
        AppRun.settle()
        // The screen draws frames; the location marker moves on with each.
        repeat(2) { frame(map) }
    }

    /** The screen draws a frame (the map's location renderer moves on with each). */
    private fun frame(activity: Activity) {
        val view = activity.window.decorView
        // Bitmap.createBitmap throws on a zero width or height, so this only works once the decor
        // view has been laid out.
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        AppRun.settle()
    }

    @Test
    fun targetFromFeature() {
        shadowOf(AppRun.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val locationManager = AppRun.app.getSystemService(LocationManager::class.java)
        // Both the global location switch and the GPS provider are turned on before any fix is
        // simulated.
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // As the settings screen's switch stores it.
        PreferenceManager.getDefaultSharedPreferences(AppRun.app).edit().putBoolean(AppRun.app.getString(R.string.settings_circular_ruler_key), true).commit()
        val map = openMap("Well")
        // Tapping the well's own coordinates opens its info panel, where the use-as-target action
        // is then looked up by its text.
        tap(map, GeoPoint(37.6, 55.7, SpatialReference.wgs84()))
        map.window.decorView.withText(map.getString(R.string.action_use_as_target))!!.performClick()
        AppRun.settle()
        // The system starts the location tasks service the target asked for.
        Robolectric.buildService(LocationTasksService::class.java, shadowOf(AppRun.app).nextStartedService).create().startCommand(0, 1)

        // Two fixes, coming 314 m nearer: the bar shows the distance and azimuth, the switch the approach speed.
        fix(map, 55.7, 37.61)
        // Target at 37.6, second fix at 37.605 on the same latitude: 0.005° of longitude at 55.7°
        // N is about 111320 m × cos 55.7° × 0.005 ≈ 314 m, which the bar shows in feet (about
        // 1030, shown as 1031). The target lies west of the fix, hence an azimuth near 270°.
        fix(map, 55.7, 37.605)
        val bar = map.findViewById<View>(R.id.target_tool_bar).findViewById<TextView>(R.id.toolbar_info_text_view)
        assertEquals("1031 ft, 269.97°", bar.text.toString())
        // Both views must be shown: the compass once a target is set, and the circular ruler
        // because its preference was stored as true before the map opened.
        assertTrue(map.findViewById<View>(R.id.frg_map_target_compass_view).isShown && map.findViewById<View>(R.id.frg_map_circular_ruler).isShown)
        map.findViewById<View>(R.id.target_mode_switch).performClick()
        AppRun.settle()
        // The speed's digits are left open and the bar's text is the failure message; only the
        // unit and the unchanged azimuth are pinned.
        assertTrue(bar.text.toString(), bar.text.matches(Regex("\\d+ mph, 269.97°")))

        // Cancel, confirmed: the bar goes.
        map.findViewById<View>(R.id.toolbar_close_button).performClick()
        AppRun.settle()
        // AppRun.texts collects the screen's texts; the cancel prompt must be among them before
        // Yes is pressed.
        assertTrue(AppRun.texts(map).contains(map.getString(R.string.msg_cancel_track)))
        (ShadowDialog.getLatestDialog()).window!!.decorView.withText(map.getString(R.string.yes))!!.performClick()
        AppRun.settle()
        // The bar view found earlier is reused; isShown turns false once it or any ancestor is
        // hidden.
        assertFalse(bar.isShown)
    }
}
