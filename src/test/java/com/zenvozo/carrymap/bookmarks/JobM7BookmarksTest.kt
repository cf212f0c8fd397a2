/*
 * Drives the map screen end to end. It adds a bookmark of the current extent, zooms away, and
 * picks the bookmark from the list activity. The list's result is delivered back by hand, and the
 * test checks that the scale recorded at the start returns. Popups, dialogs and started activities
 * are reached through Robolectric's shadows, not through a real system.
 */
package com.zenvozo.carrymap.bookmarks

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.MapFragment
import com.zenvozo.carrymap.base.R
import com.zenvozo.carrymap.bookmarks.show.BookmarksActivity
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.cm_basic.CopyFilesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** M7: an extent bookmark added from the dots menu is listed from the legend and brings the map back to its view. */
@RunWith(RobolectricTestRunner::class)
class JobM7BookmarksTest {

    /**
     * A depth-first search over the view tree that returns the first TextView whose text matches
     * exactly, or null when none does.
     */
    private fun find(v: View, text: String): View? {
        if (v is TextView && v.text.toString() == text) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text)?.let { return it }
        return null
    }

    @Test
    fun addListGoTo() {
        AppRun.launch()
        // The first launch runs the app's start-up, after which CopyFilesManager.toCopy is read
        // with !!, so the test fails here if it is still null.
        val gpkg = CopyFilesManager.toCopy!!.defaultGPKG.destFile
        // The Points table is addressed as a path under the .gpkg file.
        val layers = AppRun.gpkgLayers(File(gpkg, "Points"))
        val map = AppRun.launch(AppRun.mapIntent(layers))
        val controls = (map as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<MapFragment>().single().controls
        val mapView = map.findViewById<MapView>(R.id.frg_map_map_view)
        // The scale before any change, which the bookmark records and the final check expects
        // back.
        val scale = mapView.mapState!!.planarScale

        // The background-location notice shown at the start is turned down.
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.NEGATIVE).performClick()

        // Dots menu (print, bookmark, close) -> bookmark -> name it.
        controls.constrainedControls["DOTS"]!!.view!!.performClick()
        // The popup's first child is the row of buttons.
        val line = (shadowOf(AppRun.app).latestPopupWindow.contentView as ViewGroup).getChildAt(0) as ViewGroup
        // Second-to-last button in the row: with print, bookmark and close in that order, this is
        // the bookmark.
        line.getChildAt(line.childCount - 2).performClick()
        AppRun.settle()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.inputEditText!!.setText("Home")
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        // The settle lets the dialog's save finish before the zoom.
        AppRun.settle()

        // Zoom in, away from the bookmark.
        ((controls.constrainedControls["ZOOM"]!!.view as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        AppRun.settle()
        // Proves that the zoom changed the scale, so the final equality shows a restore and not an
        // unchanged map.
        assertNotEquals(scale, mapView.mapState!!.planarScale, 1e-6)

        // Legend footer -> the list -> choose it.
        find(map.window.decorView, map.getString(R.string.act_bookmarks_txt_caption))!!.let { (it.parent as View).performClick() || it.performClick() }
        // The legend started the list for a result; this record holds the intent that the result
        // must be matched against.
        val started = shadowOf(map).nextStartedActivityForResult
        // The list is built directly, since the result has to be read from it and passed back by
        // hand.
        val list = Robolectric.buildActivity(BookmarksActivity::class.java, started.intent).setup().get()
        val listView = list.findViewById<ListView>(R.id.act_bookmarks_list)
        // Row 0 is built from the adapter at once, without waiting for layout; "Home" is expected
        // to be the only bookmark.
        val row = listView.adapter.getView(0, null, listView)
        assertEquals("Home", row.findViewById<TextView>(R.id.lst_bookmark_item_text).text.toString())
        listView.performItemClick(row, 0, 0)
        val result = shadowOf(list)
        // Hands the list's result code and intent to the map, as the system does when a result
        // activity finishes.
        shadowOf(map).receiveResult(started.intent, result.resultCode, result.resultIntent)
        AppRun.settle()
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The tolerance is 0.1 % of the scale: for a scale of 50000 it allows 50.
        assertEquals(scale, mapView.mapState!!.planarScale, scale * 1e-3)
    }
}
