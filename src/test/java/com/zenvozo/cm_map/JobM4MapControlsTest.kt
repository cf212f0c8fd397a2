/*
 * Exercises the map's on-screen controls one after another on a map with a single Points layer.
 * Each control is reached through the MapFragment's control registry by key and clicked. The
 * result is then read from the MapView's state, the drawer layout or the latest popup. The steps
 * run in order on the same map: pan modes, rotation, scale, zoom, the drawer and the dots menu. A
 * step's result can depend on the earlier ones, as the zoom-out check depends on the typed scale.
 */
package com.zenvozo.cm_map

import android.Manifest
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.widget.EditText
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.MapFragment
import com.zenvozo.carrymap.base.R
import com.zenvozo.carrymap.sdk.map.MapCamera
import com.zenvozo.carrymap.sdk.map.manager.location.LocationManager.PanMode
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.cm_basic.CopyFilesManager
import com.zenvozo.elitemapsdk.GroupControl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** M4: the map's controls: location pan modes, compass to north, a typed scale, zoom out, the menu drawer and the dots menu. */
@RunWith(RobolectricTestRunner::class)
class JobM4MapControlsTest {

    @Test
    fun controls() {
        shadowOf(AppRun.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(AppRun.app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        AppRun.launch()
        val gpkg = CopyFilesManager.toCopy!!.defaultGPKG.destFile
        val layers = AppRun.gpkgLayers(File(gpkg, "Points"))
        val map = AppRun.launch(AppRun.mapIntent(layers))
        val controls = (map as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<MapFragment>().single().controls
        val mapView = map.findViewById<MapView>(R.id.frg_map_map_view)
        // The background-location notice shown at the start is turned down.
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.NEGATIVE).performClick()

        // Location: following, then navigation.
        val location = controls.constrainedControls["LOCATION"]!!.view!!
        location.performClick()
        // Each click moves the pan mode one step: the first gives TRACKING and the second gives
        // NAVIGATION.
        assertEquals(PanMode.TRACKING, mapView.locationManager.panMode)
        location.performClick()
        assertEquals(PanMode.NAVIGATION, mapView.locationManager.panMode)
        // The pan mode is set straight back to NOTHING before the camera checks that follow.
        mapView.locationManager.panMode = PanMode.NOTHING

        // The map turned by a gesture; the compass turns it back to north.
        val state = mapView.mapState!!
        // A rotation of 30 is applied at the current position and planar scale, so the compass has
        // a turned map to undo.
        MapCamera(state.position, state.planarScale, MapCamera.ScaleType.PLANAR, 30.0).transform(mapView)
        controls.constrainedControls["COMPASS"]!!.view!!.performClick()
        AppRun.settle()
        // The rotation must be back to exactly north, within 1e-9.
        assertEquals(0.0, mapView.mapState!!.rotation, 1e-9)

        // Scale bar: type 1:5000; then zoom out.
        controls.scaleBar!!.view!!.performClick()
        AppRun.settle(1)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText("5000")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppRun.settle()
        // The typed 5000 must become a geodesic scale of 5000, within 50.
        assertEquals(5000.0, mapView.mapState!!.geodesicalScale, 50.0)
        (controls.constrainedControls["ZOOM"] as GroupControl).children["zoom_out"]!!.view!!.performClick()
        AppRun.settle()
        // Zoom out from 5000 is expected to give about 5000 × 1.63 = 8150, within 100, so this
        // check depends on the typed scale that came just before.
        assertEquals(5000.0 * 1.63, mapView.mapState!!.geodesicalScale, 100.0)

        // Menu opens the legend drawer (drawn frame by frame as it slides in).
        controls.constrainedControls["MENU"]!!.view!!.performClick()
        val frame = Bitmap.createBitmap(map.window.decorView.width, map.window.decorView.height, Bitmap.Config.ARGB_8888)
        // Ten rounds of settling and drawing the decor view into the bitmap move the drawer's
        // slide animation forward until it counts as open.
        repeat(10) { AppRun.settle(1); map.window.decorView.draw(Canvas(frame)) }
        assertTrue(map.findViewById<DrawerLayout>(R.id.act_main_drawer_layout).isDrawerOpen(map.findViewById(R.id.act_main_frm_first_menu)))

        // The dots menu opens.
        controls.constrainedControls["DOTS"]!!.view!!.performClick()
        // Only the popup being shown is checked, not what entries it contains.
        assertTrue(shadowOf(AppRun.app).latestPopupWindow.isShowing)
    }
}
