/*
 * Opens a map with the GeoPackage's Points and Lines layers and finds each legend row by its
 * label. It clicks the Lines row's visibility box and checks that the layer's map layer is hidden.
 * It then taps the Points row and checks that the next activity started is the objects list.
 */
package com.zenvozo.cm_map

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.R
import com.zenvozo.cm_basic.CopyFilesManager
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_objects.ObjectsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** M3: in the legend drawer a layer's box hides it on the map, and tapping a GeoPackage layer opens its objects list. */
@RunWith(RobolectricTestRunner::class)
class JobM3LegendDrawerTest {

    @Test
    fun hideAndOpenObjects() {
        AppRun.launch()
        val gpkg = CopyFilesManager.toCopy!!.defaultGPKG.destFile
        // `gpkgLayers` returns a list for each table, so `flatMap` joins the two tables into one
        // layer list for the intent.
        val layers = listOf("Points", "Lines").flatMap {
            AppRun.gpkgLayers(File(gpkg, it))
        }
        val intent = AppRun.mapIntent(layers)
        val screen = AppRun.start(intent)
        AppRun.settle()
        val map = screen.get()
        val list = map.findViewById<RecyclerView>(R.id.frg_legend_lst_layers)
        // Only the rows the RecyclerView has laid out are children, so this relies on both rows
        // being on screen.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
            .associateBy { it.findViewById<TextView>(R.id.lst_legend_txt_label).text.toString() }
        assertEquals(setOf("Points", "Lines"), rows.keys)

        // The layer is found by name in the test's own list so that its map layer can be checked
        // after the box is clicked.
        val lines = layers.first { (it as LegendLayerImpl).name == "Lines" } as LegendLayerImpl
        rows.getValue("Lines").findViewById<CheckBox>(R.id.lst_legend_chk_visibility).performClick()
        assertFalse(lines.mapLayer!!.isVisible)

        rows.getValue("Points").performClick()
        AppRun.settle(2)
        // Only the started intent's target class is checked; the objects screen itself is not run
        // here.
        assertEquals(ObjectsActivity::class.java.name, shadowOf(map).nextStartedActivity.component!!.className)
        // The screen is taken through pause, stop and destroy so that it is shut down before the
        // test ends.
        screen.pause().stop().destroy()
    }
}
