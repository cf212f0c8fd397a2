package com.zenvozo.cm_map

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.R
import com.zenvozo.cm_basic.CopyFilesManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** M1: the map screen opens the layers a library item gives (a layer of the bundled GeoPackage) and lists them in the legend. */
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
        val labels = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.lst_legend_txt_label).text.toString() }
        assertEquals(listOf("Points"), labels)
        // Leaving the screen ends its subscriptions to the app-wide location tasks.
        screen.pause().stop().destroy()
    }
}
