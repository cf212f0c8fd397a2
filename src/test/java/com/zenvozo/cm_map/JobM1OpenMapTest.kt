package com.zenvozo.cm_map

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.R
import com.zenvozo.carrymap.sdk.osm.OsmMapLayer
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.cm_basic.CopyFilesManager
import com.zenvozo.cmstandard_project_session.IProjectRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** M1: the map screen opens the layers a library item gives (a layer of the bundled GeoPackage) and lists them in the legend;
 *  with two more layers the project is saved, and a base map chosen in the add-layer screen's Gallery tab becomes the map's
 *  base layer. */
@RunWith(RobolectricTestRunner::class)
class JobM1OpenMapTest {

    @Test
    fun opensLayers() {
        AppRun.launch()
        val gpkg = CopyFilesManager.toCopy!!.defaultGPKG.destFile
        val layers = AppRun.gpkgLayers(File(gpkg, "Points"))
        // The intent Application.presentFlow builds for a library item (SimpleFlow, START).
        val intent = AppRun.mapIntent(layers)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val screen = AppRun.start(intent)
        AppRun.settle()
        val map = screen.get()

        val list = map.findViewById<RecyclerView>(R.id.frg_legend_lst_layers)
        val labels = { (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.lst_legend_txt_label).text.toString() } }
        assertEquals(listOf("Points"), labels())
        // Two more layers added the same way, and the project is saved.
        for (table in listOf("Polygons", "Tracks")) {
            screen.newIntent(AppRun.mapIntent(AppRun.gpkgLayers(File(gpkg, table))))
            AppRun.settle()
        }
        AppRun.waitFor { (map as IProjectRepository).getProjectRepoFileExists() }

        // Legend -> add layer -> Gallery -> Online maps -> a base map: it comes back to the map as its base layer,
        // and the next one chosen replaces it.
        repeat(2) {
            map.findViewById<View>(R.id.frg_legend_add_layer).performClick()
            val add = AppRun.start(shadowOf(AppRun.app).nextStartedActivity).get()
            add.findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.select()
            AppRun.tapItem(add, map.getString(R.string.online_service_folder_name))
            AppRun.tapItem(AppRun.start(shadowOf(AppRun.app).nextStartedActivity).get(), "OpenStreetMap")
            screen.newIntent(shadowOf(AppRun.app).nextStartedActivity)
            AppRun.settle()
        }
        assertEquals(listOf("Tracks", "Polygons", "Points", "OpenStreetMap"), labels())
        val mapLayers = map.findViewById<MapView>(R.id.frg_map_map_view).layers
        assertTrue(mapLayers.first() is OsmMapLayer && mapLayers.count { it is OsmMapLayer } == 1)
        // Leaving the screen ends its subscriptions to the app-wide location tasks.
        screen.pause().stop().destroy()
    }
}
