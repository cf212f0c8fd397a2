/*
 * Drives the map's search bar end to end against a map built for the test. writeMap copies the
 * bundled GeoPackage to the cache, adds one named point per string to its Points layer and packs
 * the result into a .cmf2 in My maps. openMap launches the app twice, clicks that map's row in the
 * library list and launches the activity the click started. The test runs a text search and
 * follows "show more" into ObjectsActivity. It then checks that a typed prefix brings back the
 * saved query, and enters decimal coordinates to see them shown in degrees, minutes and seconds.
 */
package com.zenvozo.cm_search

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ExpandableListView
import androidx.appcompat.app.AppCompatActivity
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.R
import com.zenvozo.carrymap.controls.core.explorer2.item.Item
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_basic.AppDirectories
import com.zenvozo.cm_identify.mapView
import com.zenvozo.cm_objects.ObjectsActivity
import com.zenvozo.whats_new.view.WhatsNewPager
import org.json.JSONObject
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** X1: the search bar on the map finds a map's features by text, offers past queries and goes to typed coordinates. */
@RunWith(RobolectricTestRunner::class)
class JobX1SearchTest {

    /** A map in My maps whose Points hold the names. */
    private fun writeMap(name: String, vararg points: String) {
        // data.gpkg is overwritten from the raw resource on each call, so points from an earlier
        // map do not carry over.
        val data = File(AppRun.app.cacheDir, "data.gpkg")
        AppRun.app.resources.openRawResource(R.raw.default_gpkg).use { input -> data.outputStream().use { input.copyTo(it) } }
        val layer = GPKGMapLayer("$data/Points")
        layer.load()
        val fc = layer.featureClass
        points.forEachIndexed { i, text ->
            val point = Geometry(Geometry.Type.POINT, false, false, fc.spatialReference)
            // The first coordinate grows by 0.01 per point while the second stays fixed: i = 8
            // gives 37.6 + 0.08 = 37.68.
            point.addPoint(GeoPoint(37.6 + i * 0.01, 55.7, fc.spatialReference))
            fc.insert(mapOf(fc.fieldShape to point, fc.getField("Name") to text))
        }
        // The layer is disposed before data.gpkg is opened as the stream handed to writeMapFile.
        layer.dispose()
        AppRun.writeMapFile(File(AppDirectories.local, "$name.cmf2"), JSONObject().put("wkid", 4326).put("metadata", JSONObject().put("Name", name)),
            data.inputStream())
    }

    private fun openMap(name: String): Activity {
        val first = AppRun.launch()
        ((first as AppCompatActivity).supportFragmentManager.fragments.first { it is WhatsNewPager }.view as ViewGroup)
            .let { it.getChildAt(it.childCount - 1).performClick() }
        val library = AppRun.launch() as AppCompatActivity
        // Every fragment is searched for the explorer list; fragments without it, or whose list
        // lacks the row, are skipped, and the loop ends after the first click.
        for (fragment in library.supportFragmentManager.fragments) {
            val list = fragment.view?.findViewById<ExpandableListView>(R.id.frg_explorer_lst_content) ?: continue
            // Rows are matched by Item name including the .cmf2 extension; rows that are not Items
            // give null and never match.
            val pos = (0 until list.count).firstOrNull { (list.getItemAtPosition(it) as? Item)?.name?.toString() == "$name.cmf2" } ?: continue
            list.performItemClick(null, pos, 0)
            AppRun.settle()
            break
        }
        // The intent the row click started is launched, and that activity is returned as the map.
        return AppRun.launch(shadowOf(AppRun.app).nextStartedActivity)
    }

    /**
     * Settling between setText and the editor action lets text-change handling run before the
     * search is fired.
     */
    private fun SearchBar.enter(text: String) {
        input.setText(text)
        AppRun.settle()
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        AppRun.settle()
    }

    @Test
    fun searchesTextHistoryAndCoordinates() {
        // Eight names, Well 1 to Well 8, come from the generated array, then Hut, making nine
        // points; the lowercase query "well" must still match the capitalised names.
        writeMap("Wells", *Array(8) { "Well ${it + 1}" }, "Hut")
        val map = openMap("Wells")
        val bar = map.findViewById<SearchBar>(R.id.frg_search_input_view)
        bar.leftButton.performClick()
        AppRun.settle()

        // Text: the map's group and its rows; at the end of the list "show more" opens them in the objects list.
        bar.enter("well")
        val texts = AppRun.texts(map)
        assertTrue(texts.toString(), texts.containsAll(listOf("Wells", "Well 1", "Well 2")))
        // The found features are marked on the map (search markers from id 5).
        assertNotNull(map.mapView!!.graphicsManager.getGraphics(5))
        val list = map.findViewById<ExpandableListView>(R.id.frg_search_result_expandable_list_view)
        // Selecting the last child of group 0 brings that row into the laid-out rows, so its more
        // view can be found among the list's child views.
        list.setSelectedChild(0, list.expandableListAdapter.getChildrenCount(0) - 1, true)
        AppRun.settle()
        // single requires exactly one shown more view among the laid-out rows.
        val more = (0 until list.childCount).map { list.getChildAt(it).findViewById<View>(R.id.lst_search_item_inc_view_more) }.single { it.isShown }
        more.performClick()
        // The intent the more click issued is started; the check below requires it to be an
        // ObjectsActivity.
        val objects = AppRun.start(shadowOf(AppRun.app).nextStartedActivity).get()
        AppRun.settle()
        assertTrue(objects is ObjectsActivity)
        assertTrue(AppRun.texts(objects).containsAll(listOf("Wells", "Well 1")))

        // History: typing again offers the saved query.
        bar.closeButton.performClick()
        // "we" is only a prefix of the earlier query "well", which must show up among the map's
        // texts after one settle.
        bar.input.setText("we")
        AppRun.settle()
        assertTrue(AppRun.texts(map).toString(), AppRun.texts(map).contains("well"))

        // Coordinates: the map goes to the point and shows its coordinates bar.
        bar.enter("55.75, 37.61")
        val shown = AppRun.texts(map)
        // 55.75 gives 55° and 0.75 × 60 = 45', and 37.61 gives 37° and 0.61 × 60 = 36.6', that is
        // 36' and 0.6 × 60 = 36.00"; latitude comes first in the input.
        assertTrue(shown.toString(), shown.contains("55°45'0.00\"N, 37°36'36.00\"E"))
    }
}
