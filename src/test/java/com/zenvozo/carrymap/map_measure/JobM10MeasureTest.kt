/*
 * Measures on the map by sending taps to the map view at pixel positions, after fixing the
 * camera's scale so that pixel distances give known lengths. One run goes through length, unit
 * switch, copy to the clipboard, area, azimuth and buffer, then closes the tool and checks the
 * drawer lock. The expected texts assume US units and number format.
 */
package com.zenvozo.carrymap.map_measure

import android.content.ClipboardManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.MapFragment
import com.zenvozo.carrymap.base.R
import com.zenvozo.carrymap.map_measure.MapMeasureContract.Mode
import com.zenvozo.carrymap.sdk.map.MapCamera
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.cm_basic.CopyFilesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** M10: the measure control measures tapped length, area, azimuth and buffer, switches units and copies the value. */
@RunWith(RobolectricTestRunner::class)
class JobM10MeasureTest {

    /**
     * A tap is a down and an up at the same point 50 ms apart. The two settle rounds give the tool
     * time to update its value text.
     */
    private fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        AppRun.settle(2)
    }

    @Test
    fun measure() {
        AppRun.launch()
        val gpkg = CopyFilesManager.toCopy!!.defaultGPKG.destFile
        val layers = AppRun.gpkgLayers(File(gpkg, "Points"))
        val map = AppRun.launch(AppRun.mapIntent(layers))
        val controls = (map as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<MapFragment>().single().controls
        val mapView = map.findViewById<MapView>(R.id.frg_map_map_view)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.NEGATIVE).performClick()
        // At a geodesic scale of 1:50000, a fixed number of pixels maps to a fixed ground length.
        MapCamera(50000.0, MapCamera.ScaleType.GEODESICAL).transform(mapView)

        // Length of two taps, in feet (US locale), then switched to miles and copied.
        controls.constrainedControls["MEASURE"]!!.view!!.performClick()
        val bar = map.findViewById<View>(R.id.measure_tool_bar)
        val value = bar.findViewById<TextView>(R.id.toolbar_value_text_view)
        // The two taps lie 200 px apart on one row.
        tap(mapView, 100f, 300f)
        tap(mapView, 300f, 300f)
        assertTrue(value.text.toString(), Regex("5,2\\d\\d(\\.\\d+)? ft").matches(value.text))
        bar.findViewById<View>(R.id.button_units_switch).performClick()
        // About 5,230 ft divided by 5280 gives 0.9905, shown as 0.99 mi.
        assertEquals("0.99 mi", value.text.toString())
        // Tapping the value copies the text as shown, in the unit just chosen.
        value.performClick()
        assertEquals("0.99 mi", AppRun.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        // Area of three taps; azimuth of a line to the east; a buffer of 1000 ft around a tap.
        mapView.findViewWithTag<View>(Mode.AREA).performClick()
        // The three taps form a right triangle with 200 px legs.
        listOf(100f to 300f, 300f to 300f, 300f to 500f).forEach { tap(mapView, it.first, it.second) }
        assertTrue(value.text.toString(), value.text.endsWith(" ac"))
        mapView.findViewWithTag<View>(Mode.AZIMUTH).performClick()
        tap(mapView, 100f, 300f)
        tap(mapView, 300f, 300f)
        // The second point is due right of the first on the same row, which is east, so the
        // azimuth is 90°.
        assertEquals("90°", value.text.toString())
        mapView.findViewWithTag<View>(Mode.BUFFER).performClick()
        // In buffer mode, the tap places the centre, and a dialog then asks for the radius.
        tap(mapView, 200f, 300f)
        val radius = ShadowDialog.getLatestDialog() as MaterialDialog
        radius.inputEditText!!.setText("1000")
        // 1000 is read in feet because the US unit system is in use.
        radius.getActionButton(DialogAction.POSITIVE).performClick()
        // pi * (1000 ft)^2 = 72.13 acres, less the polygon's chords.
        assertTrue(value.text.toString(), Regex("72\\.\\d\\d ac").matches(value.text))

        // Closing the measure lets the menu drawer be swiped open again.
        controls.constrainedControls["MEASURE"]!!.view!!.performClick()
        // The drawer is looked up after the second MEASURE tap has closed the tool.
        val drawer = map.findViewById<DrawerLayout>(R.id.act_main_drawer_layout)
        // Only the lock mode for the first menu is checked.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(map.findViewById<View>(R.id.act_main_frm_first_menu)))
    }
}
