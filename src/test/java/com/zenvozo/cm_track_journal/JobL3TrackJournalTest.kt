/*
 * Seeds the track journal's geometry storage with two tracks, opens the journal screen, deletes
 * the first track and picks the second. It checks both the storage and the screen's result. The
 * storage object written here is read back after the deletion, so it is built on the same storage
 * input the journal uses. List changes land asynchronously, so list checks wait with waitFor
 * before asserting, and row() lays the list out again each time so view holders exist for the
 * current data.
 */
package com.zenvozo.cm_track_journal

import com.zenvozo.carrymap.base.AppRun.waitFor
import com.zenvozo.cm_basic.CMBasic
import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.GeometryStorage
import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.StorageOutput
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** L3: the track journal lists the recorded tracks, deletes a selected one and returns the chosen one to the map. */
@RunWith(RobolectricTestRunner::class)
class JobL3TrackJournalTest {

    @Test
    fun deleteOneChooseOther() {
        val app = RuntimeEnvironment.getApplication() as CMBasic.Application<*, *>
        val storage = GeometryStorage(TrackJournalUtils.getStorageInput(app), app)
        // Both keys get the same three-point POLYLINE geometry and only the stored type differs,
        // so the type read back at the end tells which track survived.
        for ((key, type) in listOf("t1" to Geometry.Type.POLYLINE, "t2" to Geometry.Type.POLYGON)) {
            val line = Geometry(Geometry.Type.POLYLINE, true, false, SpatialReference.wgs84())
            // i = 0, 1, 2 gives x 37.600, 37.601, 37.602 and y 55.700, 55.701, 55.700, all at
            // height 150.
            for (i in 0 until 3) line.addPoint(GeoPoint(37.6 + i * 0.001, 55.7 + (i % 2) * 0.001, 150.0, SpatialReference.wgs84()))
            storage.putTrackLine(key, line, type)
        }

        // As the side menu footer starts it.
        val activity = Robolectric.buildActivity(TrackJournalActivity::class.java, Intent(app, TrackJournalActivity::class.java)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.frg_tracks_journal_list)
        // Measures and lays the list out at 480 × 800 so the RecyclerView attaches rows for its
        // current items. An unattached position has no view holder, and !! then fails.
        fun row(i: Int): View {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 480, 800)
            return list.findViewHolderForAdapterPosition(i)!!.itemView
        }
        waitFor { list.adapter?.itemCount == 2 }
        assertEquals(2, list.adapter!!.itemCount)

        // A long tap selects the first track; delete asks, OK removes it from the journal's GeoPackage.
        row(0).performLongClick()
        // The long tap must leave the bottom bar visible before delete is pressed.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.frg_tracks_journal_bottom_bar).visibility)
        activity.findViewById<View>(R.id.frg_tracks_journal_btn_delete).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        waitFor { list.adapter?.itemCount == 1 }
        // Deletion is checked in storage as well as in the list: t1 no longer has an output.
        assertNull(storage.getStorageOutput("t1"))

        // Tapping the remaining track returns it as the screen's result.
        row(0).performClick()
        // The result is read from the shadow only once isFinishing turns true.
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val output = shadowOf(activity).resultIntent.getSerializableExtra(TrackJournalFragment.KEY_INTENT_OUTPUT) as StorageOutput
        // POLYGON is t2's stored type, so t1 was row 0 and t2 is the track returned.
        assertEquals(Geometry.Type.POLYGON, output.type)
        assertEquals(3, output.trackLine.pointCount)
    }
}
