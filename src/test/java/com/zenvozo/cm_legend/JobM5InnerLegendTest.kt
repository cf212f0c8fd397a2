/*
 * Builds a small cmf2 map whose metadata holds a top-level Points layer and a "Water" group
 * containing Lines and Polygons, loads it and opens LegendInnerActivity with the reversed layer
 * list wrapped in a Keeper. With cascade mode switched on in the default preferences, turning off
 * the group's switch must hide the group and both children. The group's row then starts a second
 * legend screen, rebuilt from the started intent, whose rows must show the children unchecked. The
 * test ends by waiting for a sublayer symbol bitmap that arrives asynchronously.
 */
package com.zenvozo.cm_legend

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.PreferenceManager
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.AppRun.waitFor
import com.zenvozo.carrymap.controls.core.keeper.Keeper
import com.zenvozo.carrymap.sdk.carto.GroupLayer
import com.zenvozo.carrymap.sdk.cmf.CMMapLayer
import com.zenvozo.carrymap.sdk.cmf.ProtectionKey
import com.zenvozo.carrymap.sdk.cmf.ProtectionStorage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** M5: the inner legend of a map lists its sublayers with their symbols; in cascade mode hiding a group hides its children, shown on the group's own screen. */
@RunWith(RobolectricTestRunner::class)
class JobM5InnerLegendTest {

    /**
     * Reads each group row's label from a freshly built group view, in adapter order.
     */
    private fun ExpandableListView.labels() = (0 until expandableListAdapter.groupCount).map {
        expandableListAdapter.getGroupView(it, false, null, this).findViewById<TextView>(R.id.lst_legend_inner_group_txt_label).text.toString()
    }

    /**
     * Returns the visibility switch of group row i; the view is built anew, but its click still
     * acts on the layer behind that row.
     */
    private fun ExpandableListView.switch(i: Int) =
        expandableListAdapter.getGroupView(i, false, null, this).findViewById<SwitchCompat>(R.id.lst_legend_inner_group_sw_extent)

    @Test
    fun cascadeHidesGroupChildren() {
        val app = RuntimeEnvironment.getApplication()
        // commit writes synchronously, so cascade mode is already set when the activity starts
        // reading preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.settings_cascade_mode_key), true).commit()
        // Each "layers" entry is either a layer name or an object with a name and its own layers;
        // wkid 4326 is WGS 84, and the metadata Name "Lake" is what the title assertion expects.
        val meta = JSONObject().put("wkid", 4326).put("metadata", JSONObject().put("Name", "Lake")).put("layers",
            JSONArray().put("Points").put(JSONObject().put("name", "Water").put("layers", JSONArray().put("Lines").put("Polygons"))))
        val file = File(app.filesDir, "lake.cmf2")
        AppRun.writeMapFile(file, meta)
        val mapLayer = CMMapLayer(file.path, NoKey(), false)
        mapLayer.load()

        // As the side menu opens a map's legend (BasicMenuFragment.showLegend).
        val layers = ArrayList(mapLayer.layers).apply { reverse() }
        // The file lists Points before Water, but the list is reversed before it goes into the
        // Keeper, which is why the legend shows Water first.
        val intent = Intent(app, LegendInnerActivity::class.java).putExtra(LegendInnerActivity.KEY_INTENT_MAP_LAYER, mapLayer)
            .putExtra(LegendInnerActivity.KEY_INTENT_TITLE, mapLayer.name).putExtra(LegendInnerActivity.KEY_INTENT_KEEPER_LAYERS, Keeper(layers))
        val activity = Robolectric.buildActivity(LegendInnerActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ExpandableListView>(R.id.act_legend_inner_lst_content)
        assertEquals("Lake", activity.title)
        assertEquals(listOf("Water", "Points"), list.labels())

        // Row 0 is Water; in cascade mode switching it off must also switch off Lines and
        // Polygons, as the next assertions check.
        list.switch(0).performClick()
        val water = layers[0] as GroupLayer
        assertFalse(water.isVisible)
        assertEquals(listOf(false, false), water.layers.map { it.isVisible })

        // Tapping the group opens its own screen, its children shown hidden.
        list.performItemClick(list, 0, 0)
        // Clicking the group starts a new legend activity; its intent is replayed here in a second
        // activity instance.
        val next = shadowOf(activity).nextStartedActivity
        val inner = Robolectric.buildActivity(LegendInnerActivity::class.java, next).setup().get()
        // Lets posted work finish so the inner list is filled before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val innerList = inner.findViewById<ExpandableListView>(R.id.act_legend_inner_lst_content)
        // The children appear reversed too, Polygons before Lines.
        assertEquals(listOf("Polygons", "Lines"), innerList.labels())
        assertEquals(listOf(false, false), (0 until 2).map { innerList.switch(it).isChecked })
        // A sublayer's symbol image is drawn off the main thread, then shown.
        val symbol = innerList.expandableListAdapter.getGroupView(0, false, null, innerList).findViewById<ImageView>(R.id.lst_legend_inner_group_img_symbol)
        // Polls until the symbol view holds a BitmapDrawable with a bitmap, since the image is
        // drawn off the main thread.
        waitFor { (symbol.drawable as? BitmapDrawable)?.bitmap }
    }
}

/** An unprotected map needs no key. */
private class NoKey : ProtectionStorage() {
    /**
     * Returning null for every file reports that no key is cached.
     */
    override fun getCachedKey(file: File): ProtectionKey? = null
}
