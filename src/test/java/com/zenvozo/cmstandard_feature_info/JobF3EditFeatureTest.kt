package com.zenvozo.cmstandard_feature_info

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.DatePicker
import android.widget.ExpandableListView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.cm_feature_info.FeatureInfoEditText
import com.zenvozo.cm_feature_info.FieldContent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** F3: a feature edited from its info panel (name, text by QR, number, date, boolean and Z, its point moved) is saved to the GeoPackage. */
@RunWith(RobolectricTestRunner::class)
class JobF3EditFeatureTest {

    /** Taps a field's text, waits for the panel to focus it, types and presses Done. */
    private fun type(view: FeatureInfoEditText, text: String) {
        view.performClick()
        AppRun.settle(40)
        view.setText(text)
        view.onEditorAction(EditorInfo.IME_ACTION_DONE)
        AppRun.settle()
    }

    /** The value view of the attribute row named [name]. */
    private fun row(activity: Activity, name: String): FeatureInfoEditText {
        val list = activity.findViewById<ExpandableListView>(R.id.contentFeatureViewList)
        val rows = list.expandableListAdapter
        list.setSelectedChild(0, (0 until rows.getChildrenCount(0)).first { (rows.getChild(0, it) as FieldContent).title == name }, true)
        AppRun.settle()
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.feature_info_item_name)?.text?.toString() == name }
            .findViewById(R.id.feature_info_item_value)
    }

    @Test
    fun editAndSave() {
        val map = FeatureMap.open { fc ->
            fc.addField(Field("Depth", Field.Type.INTEGER))
            fc.addField(Field("Visited", Field.Type.DATE))
            fc.addField(Field("Dry", Field.Type.BOOLEAN))
        }
        FeatureMap.tap(map)
        FeatureMap.menu(map, map.getString(R.string.action_edit)).performClick()
        AppRun.settle()

        // A tap on the map moves the point being edited.
        FeatureMap.tap(map, 37.61)
        type(map.findViewById(R.id.callout_object_name), "Dry well")
        type(row(map, "Depth"), "12")
        type(map.findViewById(R.id.callout_geo_params_param1_edit_value), "150")
        // The QR button of a focused text field: the scanner (another app) reads the description.
        val description = row(map, "Description")
        description.performClick()
        AppRun.settle(40)
        val t = SystemClock.uptimeMillis()
        description.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, description.width - 1f, description.height / 2f, 0))
        AppRun.settle()
        val scan = shadowOf(map).nextStartedActivityForResult
        shadowOf(map).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "Spring-fed"))
        AppRun.settle()
        row(map, "Visited").performClick()
        AppRun.settle()
        val date = (ShadowDialog.getLatestDialog() as Dialog)
        date.findViewById<DatePicker>(R.id.dlg_date_date_picker).updateDate(2024, 4, 9)
        date.findViewById<View>(R.id.dlg_date_ok).performClick()
        AppRun.settle()
        row(map, "Dry").performClick()
        AppRun.settle()
        val dry = ShadowDialog.getLatestDialog() as MaterialDialog
        dry.onItemSelected(dry, View(map), dry.items!!.map { it.toString() }.indexOf("true"), "true", false)
        AppRun.settle()

        map.findViewById<View>(R.id.featureCreationViewButtonSave).performClick()
        AppRun.settle()
        val oid = FeatureMap.layer.allRows.single().oid
        val row = FeatureMap.layer.featureClass.getRow(oid)
        assertEquals(listOf("Dry well", "Spring-fed", "12", "true"), listOf("Name", "Description", "Depth", "Dry").map { row.getValue(it).toString() })
        val visited = row.getValue("Visited") as Calendar
        assertEquals(listOf(2024, 4, 9), listOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH).map { visited.get(it) })
        // The point moved to the tap; its height, typed in feet (the default units), is kept in metres.
        val point = (row.getValue(FeatureMap.layer.featureClass.fieldShape) as Geometry).points.single()
        assertEquals(37.61, point.castToProjection(SpatialReference.wgs84()).x, 1e-3)
        assertEquals(150 * 0.3048, point.z, 1e-6)
    }
}
