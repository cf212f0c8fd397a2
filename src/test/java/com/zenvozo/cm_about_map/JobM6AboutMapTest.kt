package com.zenvozo.cm_about_map

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.zenvozo.carrymap.controls.core.explorer2.ItemFactory
import com.zenvozo.cm_types.CMTypes
import com.zenvozo.cm_types.OSMItem
import com.zenvozo.cm_types.OSMSource
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** M6: "about map" of a base-map layer shows the item's info (name, publisher, url), hiding the rows it lacks. */
@RunWith(RobolectricTestRunner::class)
class JobM6AboutMapTest {

    @Test
    fun showsLayerInfo() {
        val app = RuntimeEnvironment.getApplication()
        // As the Application sets up the item types (its global factory holds the OSM builder).
        val factory = ItemFactory(listOf(OSMItem.Builder()))
        CMTypes.shared = CMTypes(CMTypes.Images(0, 0), CMTypes.Factories(factory, factory, factory, factory, factory, factory, factory, factory),
            CMTypes.DefaultServices(R.array.substrate_url, R.array.substrate_thumbnail, R.array.substrate_info))

        // As the side menu's layer "info" action starts it for a layer that is not a GeoPackage one.
        val source = OSMSource("https://tile.openstreetmap.org/{z}/{x}/{y}.png", OSMItem.TYPE)
        val intent = Intent(app, LayerInfoActivity::class.java)
            .putExtra(LayerInfoActivity.KEY_INTENT_CAPTION, source.name).putExtra(LayerInfoActivity.KEY_INTENT_SOURCE, source)
        val activity = Robolectric.buildActivity(LayerInfoActivity::class.java, intent).setup().get()
        activity.window.decorView.viewTreeObserver.dispatchOnPreDraw()
        val publisher = activity.findViewById<TextView>(R.id.act_layer_info_txt_publisher)
        repeat(100) { if (publisher.text.isEmpty()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }

        assertEquals("Open Street Map", activity.title)
        assertEquals("Open Street Map", activity.findViewById<TextView>(R.id.act_layer_info_txt_name).text.toString())
        assertEquals("OpenStreetMap Community", publisher.text.toString())
        assertEquals("http://www.openstreetmap.org", activity.findViewById<TextView>(R.id.act_layer_info_txt_url).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.act_layer_info_rel_copyright).visibility)
    }
}
