package com.zenvozo.cm_identify

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_basic.CopyFilesManager
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** F1: tapping a feature on the map opens the info panel; tapping empty ground shows the coordinates bar and menu; Edit on a second page edits that feature. */
@RunWith(RobolectricTestRunner::class)
class JobF1IdentifyTest {

    private fun openMap(vararg names: String): Activity {
        AppRun.launch()
        val gpkg = CopyFilesManager.toCopy!!.defaultGPKG.destFile
        val layer = GPKGMapLayer("$gpkg/Points")
        layer.load()
        val fc = layer.featureClass
        names.forEachIndexed { i, name ->
            val point = Geometry(Geometry.Type.POINT, false, false, fc.spatialReference)
            point.addPoint(GeoPoint(37.6 + i * 0.01, 55.7, fc.spatialReference))
            fc.insert(mapOf(fc.fieldShape to point, fc.getField("Name") to name))
        }
        layer.dispose()
        val layers = AppRun.gpkgLayers(File(gpkg, "Points"))
        val intent = AppRun.mapIntent(layers)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        return AppRun.launch(intent)
    }

    private fun tap(activity: Activity, point: GeoPoint) {
        val mapView = activity.mapView!!
        val p = mapView.mapState.mapToDevice(point.castToProjection(mapView.mapState.spatialReference))
        val t = SystemClock.uptimeMillis()
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y + mapView.getChildAt(0).y, 0))
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y + mapView.getChildAt(0).y, 0))
        AppRun.settle()
    }

    @Test
    fun identify() {
        val map = openMap("Well", "Spring")
        tap(map, GeoPoint(37.6, 55.7, SpatialReference.wgs84()))
        // Both points lie within the tap tolerance at this scale: one page each, with their fields.
        val pager = map.findViewById<androidx.viewpager.widget.ViewPager>(R.id.frg_panel_pager_view)
        assertEquals(2, pager.adapter!!.count)
        assertTrue(AppRun.texts(map).contains("Description"))
        // Each new panel's pager takes the place of the last one on the shared panel's slide listeners.
        val panel = map.findViewById<SlidingUpPanelLayout>(R.id.act_main_sliding_up_panel)
        fun slideListeners() = (SlidingUpPanelLayout::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(panel) as List<*>).size
        val listeners = slideListeners()

        // Far from any point: nothing found, the coordinates bar and the menu.
        tap(map, GeoPoint(-60.0, -30.0, SpatialReference.wgs84()))
        val texts = AppRun.texts(map)
        assertTrue(texts.toString(), texts.containsAll(listOf("Nothing found", "Create here")))

        // Back on both points, the right arrow goes to the second page, whose Edit leaves that feature alone in the panel.
        tap(map, GeoPoint(37.6, 55.7, SpatialReference.wgs84()))
        assertEquals(listeners, slideListeners())
        map.findViewById<View>(R.id.frg_panel_pager_tab_right).performClick()
        AppRun.settle()
        fun find(v: View, hit: (View) -> Boolean): View? = if (hit(v)) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), hit) } }
        val pages = map.findViewById<androidx.viewpager.widget.ViewPager>(R.id.frg_panel_pager_view)
        val spring = (0 until pages.childCount).map { pages.getChildAt(it) }.single { page -> find(page) { (it as? TextView)?.text?.toString() == "Spring" } != null }
        find(spring) { it.contentDescription == map.getString(R.string.action_edit) }!!.performClick()
        AppRun.settle()
        assertEquals(1, pages.adapter!!.count)
        assertEquals("Spring", map.findViewById<TextView>(R.id.callout_object_name).text.toString())
    }
}
