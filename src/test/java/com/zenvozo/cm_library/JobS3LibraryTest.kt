/*
 * Exercises the library screen's catalog tabs on files placed in AppDirectories.local: an empty
 * MBTiles database and a "Trips" folder holding a copy of default.gpkg. Helpers flatten an
 * ExpandableListView into group and item pairs, click a row by name through its flat position, and
 * pick the resumed CatalogFragment, so each lookup follows the selected tab. The test refreshes My
 * maps, filters it with a search query, switches to My data and opens the folder in
 * ExplorerActivity.
 */
package com.zenvozo.cm_library

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.widget.ExpandableListView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.tabs.TabLayout
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.controls.core.explorer2.item.Item
import com.zenvozo.cm_basic.AppDirectories
import com.zenvozo.cm_catalog.CatalogFragment
import com.zenvozo.cm_types.GpkgItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JobS3LibraryTest {

    /**
     * Creates only the metadata and tiles tables, with no rows; use closes the database
     * afterwards, and the test expects this to be enough for the file to be listed.
     */
    private fun mbtiles(file: File) = SQLiteDatabase.openOrCreateDatabase(file, null).use {
        it.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
        it.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
    }

    private fun fragment(activity: Activity) =
        (activity as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<CatalogFragment>().first { it.isResumed }

    /**
     * Each child becomes a pair of its group index and item; group headers themselves are left
     * out.
     */
    private fun rows(list: ExpandableListView): List<Pair<Int, Item>> {
        val adapter = list.expandableListAdapter
        return (0 until adapter.groupCount).flatMap { g -> (0 until adapter.getChildrenCount(g)).map { g to adapter.getChild(g, it) as Item } }
    }

    private fun click(list: ExpandableListView, name: String) {
        val adapter = list.expandableListAdapter
        val (g, item) = rows(list).first { it.second.name.toString() == name }
        // Finds the child index by identity with the item already matched by name.
        val c = (0 until adapter.getChildrenCount(g)).first { adapter.getChild(g, it) === item }
        // The flat position counts group headers and expanded children, the index space the list's
        // views use.
        val flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c))
        // The list holds views only for rows on screen, so the flat position is offset by the
        // first visible one.
        list.performItemClick(list.getChildAt(flat - list.firstVisiblePosition), flat, 0)
    }

    /** S3: My maps lists a new map after a swipe refresh, the search filters the rows, My data shows the GeoPackage's
     *  layers and a sub-folder opens in ExplorerActivity with its GeoPackage's layers. */
    @Test
    fun tabsRowsSearchFoldersAndRefresh() {
        // The files are written after launch, so the pull-to-refresh below is what makes the list
        // pick them up.
        val library = AppRun.launch() as LibraryActivity
        mbtiles(File(AppDirectories.local, "Relief.mbtiles"))
        val trips = File(AppDirectories.local, "Trips").apply { mkdirs() }
        File(AppDirectories.local, "default.gpkg").copyTo(File(trips, "trips.gpkg"))

        val maps = fragment(library)
        AppRun.pullToRefresh(maps.requireView().findViewById(R.id.frg_explorer_swipe_refresh))
        AppRun.settle()
        val list = maps.contentListView!!
        val names = rows(list).map { it.second.name.toString() }
        assertTrue(names.toString(), names.containsAll(listOf("Relief.mbtiles", "Trips")))
        assertTrue(AppRun.texts(library).toString(), AppRun.texts(library).contains("Relief.mbtiles"))

        maps.searchView!!.setQuery("reli", false)
        // The search filter runs after a delay, so the test sleeps past it before settling; "reli"
        // must leave only Relief.mbtiles.
        Thread.sleep(700)
        AppRun.settle()
        assertEquals(listOf("Relief.mbtiles"), rows(list).map { it.second.name.toString() })

        // Tab index 1 is My data.
        library.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        AppRun.settle()
        val data = fragment(library)
        val dataRows = rows(data.contentListView!!).map { it.second }
        assertTrue(dataRows.toString(), dataRows.any { it is GpkgItem })

        // Clicking a folder in My data starts ExplorerActivity rather than expanding the row in
        // place.
        click(data.contentListView!!, "Trips")
        val next = shadowOf(library).nextStartedActivity
        assertEquals(ExplorerActivity::class.java.name, next.component!!.className)
        val explorer = AppRun.start(next).get()
        AppRun.settle()
        val folder = rows(fragment(explorer).contentListView!!)
        assertTrue(folder.toString(), folder.isNotEmpty() && folder.all { it.second is GpkgItem })
        assertTrue(AppRun.texts(explorer).toString(), AppRun.texts(explorer).containsAll(listOf("Trips", "Lines")))
    }
}
