package com.zenvozo.cm_map

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.MainActivity
import com.zenvozo.carrymap.base.R
import com.zenvozo.carrymap.controls.core.explorer2.source.SourceImpl
import com.zenvozo.carrymap.controls.core.keeper.Keeper
import com.zenvozo.cm_basic.CopyFilesManager
import com.zenvozo.cm_basic.GpkgSource
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_objects.ObjectsActivity
import com.zenvozo.cm_types.GpkgItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.Serializable

/** M3: in the legend drawer a layer's box hides it on the map, and tapping a GeoPackage layer opens its objects list. */
@RunWith(RobolectricTestRunner::class)
class JobM3LegendDrawerTest {

    @Test
    fun hideAndOpenObjects() {
        AppRun.launch()
        val gpkg = CopyFilesManager.toCopy!!.defaultGPKG.destFile
        val layers = listOf("Points", "Lines").flatMap {
            GpkgItem.Builder().build(GpkgSource(SourceImpl(File(gpkg, it).path, GpkgItem.TYPE)))!!.createLayers()
        }
        val intent = Intent(AppRun.app, MainActivity::class.java).setAction(BasicMainActivity.KEY_ACTION_ADD_LAYERS)
            .putExtra(BasicMainActivity.KEY_INTENT_LAYERS_KEEPER, Keeper(data = layers) as Serializable)
        val screen = AppRun.start(intent)
        AppRun.settle()
        val map = screen.get()
        val list = map.findViewById<RecyclerView>(R.id.frg_legend_lst_layers)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
            .associateBy { it.findViewById<TextView>(R.id.lst_legend_txt_label).text.toString() }
        assertEquals(setOf("Points", "Lines"), rows.keys)

        val lines = layers.first { (it as LegendLayerImpl).name == "Lines" } as LegendLayerImpl
        rows.getValue("Lines").findViewById<CheckBox>(R.id.lst_legend_chk_visibility).performClick()
        assertFalse(lines.mapLayer!!.isVisible)

        rows.getValue("Points").performClick()
        AppRun.settle(2)
        assertEquals(ObjectsActivity::class.java.name, shadowOf(map).nextStartedActivity.component!!.className)
        screen.pause().stop().destroy()
    }
}
