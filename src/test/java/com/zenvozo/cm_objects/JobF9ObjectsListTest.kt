/*
 * Runs the objects list screen over real GeoPackage rows. Each test copies the bundled default
 * GeoPackage into the app's files folder and inserts features through GPKGMapLayer. It passes the
 * rows to ObjectsActivity inside a Keeper and starts multi-select through the list's long-click
 * listener. It then triggers the action mode's remove item and idles the main looper before
 * checking the list and the file. The second test also subscribes to NotificationCenter to collect
 * which GeoPackage datasets were invalidated.
 */
package com.zenvozo.cm_objects

import com.zenvozo.carrymap.base.AppRun.waitFor
import android.content.Intent
import android.os.Looper
import android.view.ActionMode
import android.widget.AbsListView
import android.widget.TextView
import com.zenvozo.broadcast.ACTION_INVALIDATE
import com.zenvozo.broadcast.Notification
import com.zenvozo.broadcast.NotificationCenter
import com.zenvozo.carrymap.controls.core.keeper.Keeper
import com.zenvozo.carrymap.controls.core.search.model.DetectData
import com.zenvozo.carrymap.controls.core.search.model.IdentifyData
import com.zenvozo.carrymap.sdk.detected.DetectResult
import com.zenvozo.carrymap.sdk.detected.Pager
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** F9: the objects list of a GeoPackage layer shows its features; multi-select delete removes them from the file. */
@RunWith(RobolectricTestRunner::class)
class JobF9ObjectsListTest {

    @Test
    fun listsAndDeletesFeatures() {
        val context = RuntimeEnvironment.getApplication()
        val gpkg = File(context.filesDir, "default.gpkg")
        // Each test overwrites the same default.gpkg with the bundled raw copy, so inserts from
        // one test do not carry over into the other.
        context.resources.openRawResource(R.raw.default_gpkg).use { input -> gpkg.outputStream().use { input.copyTo(it) } }
        val layer = GPKGMapLayer("$gpkg/Points")
        layer.load()
        val fc = layer.featureClass
        // The three features all share one point, and the names are inserted in the order the list
        // is later expected to show.
        for (name in listOf("Well", "Spring", "Hut")) {
            val point = Geometry(Geometry.Type.POINT, false, false, fc.spatialReference)
            point.addPoint(GeoPoint(37.6, 55.7, fc.spatialReference))
            fc.insert(mapOf(fc.fieldShape to point, fc.getField("Name") to name))
        }

        // As the side menu opens a GeoPackage layer's objects (BasicMenuFragment.openObjects).
        val keeper = Keeper(DetectData(Pager(layer.allRows as DetectResult, 100), true))
        val intent = Intent(context, ObjectsActivity::class.java).putExtra(ObjectsActivity.KEY_INTENT_KEEPER_DETECT_DATA, keeper)
        val activity = Robolectric.buildActivity(ObjectsActivity::class.java, intent).setup().get()
        val list = activity.findViewById<AbsListView>(R.id.frg_objects_lst_content)
        waitFor { list.adapter?.count == 3 }
        // Rows are built with `getView` and a null convert view, so the names can be read without
        // the list laying them out.
        val names = (0 until 3).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.lst_objects_item_txt_name).text.toString() }
        assertEquals(listOf("Well", "Spring", "Hut"), names)

        // A long press starts the selection; the action mode's delete removes the checked rows.
        list.onItemLongClickListener.onItemLongClick(list, null, 1, 0)
        // The list does not expose its running action mode, so the test reads it from the
        // AbsListView field `mChoiceActionMode` by reflection.
        val mode = ReflectionHelpers.getField<ActionMode>(list, "mChoiceActionMode")
        mode.menu.performIdentifierAction(R.id.menu_btn_remove, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // The long press at position 1 checked only Spring, so two rows remain and the file keeps
        // Well and Hut in their original order.
        assertEquals(2, list.adapter.count)
        assertEquals(listOf("Well", "Hut"), layer.allRows.map { it.caption })
    }

    @Test
    fun deletingFromTwoLayersInvalidatesBoth() {
        val context = RuntimeEnvironment.getApplication()
        val gpkg = File(context.filesDir, "default.gpkg")
        context.resources.openRawResource(R.raw.default_gpkg).use { input -> gpkg.outputStream().use { input.copyTo(it) } }
        val points = GPKGMapLayer("$gpkg/Points").apply { load() }
        val lines = GPKGMapLayer("$gpkg/Lines").apply { load() }
        val sr = points.featureClass.spatialReference
        val well = Geometry(Geometry.Type.POINT, false, false, sr).apply { addPoint(GeoPoint(37.6, 55.7, sr)) }
        points.featureClass.insert(mapOf(points.featureClass.fieldShape to well, points.featureClass.getField("Name") to "Well"))
        // The line has two vertices starting at the point's own coordinates, so both features lie
        // at the place identified below.
        val path = Geometry(Geometry.Type.POLYLINE, false, false, sr).apply { addPoint(GeoPoint(37.6, 55.7, sr)); addPoint(GeoPoint(37.61, 55.7, sr)) }
        lines.featureClass.insert(mapOf(lines.featureClass.fieldShape to path, lines.featureClass.getField("Name") to "Path"))
        // The layers the map is told to redraw, as the map screen hears it (MapPresenter).
        val invalidated = mutableSetOf<String?>()
        // Each ACTION_INVALIDATE adds its layer's dataset name; a layer that is not a GeoPackage
        // layer would add null, which would fail the set check at the end.
        val sub = NotificationCenter.subscribe(arrayOf<Notification<*>>(ACTION_INVALIDATE())) { invalidated += ((it as ACTION_INVALIDATE).info.layer as? GPKGMapLayer)?.dataSetName }

        // As the map's "all objects" at a point lists the features of every layer found there.
        val data = IdentifyData.create(GeoPoint(37.6, 55.7, sr), listOf(points.allRows as DetectResult, lines.allRows as DetectResult), true)
        val intent = Intent(context, ObjectsActivity::class.java).putExtra(ObjectsActivity.KEY_INTENT_KEEPER_DETECT_DATA, Keeper(data))
        val activity = Robolectric.buildActivity(ObjectsActivity::class.java, intent).setup().get()
        val list = activity.findViewById<AbsListView>(R.id.frg_objects_lst_content)
        waitFor { list.adapter?.count == 2 }

        // Both rows selected and deleted: each layer is redrawn without its deleted feature.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        // The long press on position 0 starts selection with that row checked, and position 1 is
        // checked directly so both rows go to delete.
        list.setItemChecked(1, true)
        val mode = ReflectionHelpers.getField<ActionMode>(list, "mChoiceActionMode")
        mode.menu.performIdentifierAction(R.id.menu_btn_remove, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, list.adapter.count)
        // The subscription is removed before the assertion so that NotificationCenter no longer
        // calls this test's lambda.
        sub.unsubscribe()
        // Set equality means each layer was invalidated at least once; repeated notifications for
        // the same layer collapse into one entry.
        assertEquals(setOf("Points", "Lines"), invalidated)
    }
}
