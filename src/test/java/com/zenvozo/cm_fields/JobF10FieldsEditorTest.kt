/*
 * Drives the layer fields editor end to end under Robolectric. A GeoPackage with a single "Points"
 * feature class is created on disk, opened as a map layer and handed to FieldsActivity through its
 * intent. The test adds a row, names it in one dialog, picks its type in a second, then applies
 * the change from the options menu. Steps whose effect arrives later are followed by waitFor on a
 * visible result, so each assertion reads state only after the editor or the layer has caught up.
 */
package com.zenvozo.cm_fields

import com.zenvozo.carrymap.base.AppRun.waitFor
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.carrymap.sdk.geodatabase.GPKGWorkspace
import com.zenvozo.carrymap.sdk.geometry.Envelope
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** F10: the layer fields editor lists the layer's fields, takes a new one (name, type) and adds it to the table. */
@RunWith(RobolectricTestRunner::class)
class JobF10FieldsEditorTest {

    @Test
    fun addsAFieldToTheLayer() {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "data.gpkg")
        // Two fields are declared, Shape and Name, yet the test expects the editor to start with
        // one row, so the count of 1 below is the baseline before anything is added.
        GPKGWorkspace(file, false, false, false).createFeatureClass("Points", arrayOf(Field("Shape", Field.Type.GEOMETRY), Field("Name", Field.Type.STRING)),
            Geometry.Type.POINT, SpatialReference.wgs84(), Envelope.world(), false, false, false)
        // The layer is addressed as the GeoPackage path followed by "/Points", the table created
        // just above.
        val layer = GPKGMapLayer(file.absolutePath + "/Points")
        val intent = Intent(RuntimeEnvironment.getApplication(), FieldsActivity::class.java)
            .putExtra(FieldsActivity.KEY_INTENT_CAPTION, "Points").putExtra(FieldsActivity.KEY_INTENT_MAP_LAYER, layer)
        val activity = Robolectric.buildActivity(FieldsActivity::class.java, intent).setup().get()
        val list = activity.findViewById<View>(R.id.frg_gpkg_list_attributes) as AdapterView<*>
        // The adapter may still be null while the list fills, hence the safe call inside the wait.
        waitFor { list.adapter?.count == 1 }
        assertEquals(1, list.adapter.count)

        activity.findViewById<View>(R.id.frg_gpkg_btn_add_field).performClick()
        // The add button appends a row, taking the count from 1 to 2, so the new row sits at index
        // 1.
        waitFor { list.adapter.count == 2 }
        // getView with a null convertView builds a fresh row for index 1, and clicks on its cells
        // reach the handlers the adapter attaches.
        val row = list.adapter.getView(1, null, list)
        row.findViewById<View>(R.id.lst_gpkg_item_rel_name).performClick()
        val nameDialog = ShadowDialog.getLatestDialog() as MaterialDialog
        nameDialog.inputEditText!!.setText("Depth")
        nameDialog.getActionButton(DialogAction.POSITIVE).performClick()
        row.findViewById<View>(R.id.lst_gpkg_item_rel_value).performClick()
        val typeDialog = ShadowDialog.getLatestDialog()
        // The type button is matched by its localized label, and first throws if no button carries
        // the integer type's text.
        val integer = typeDialog.findViewById<ViewGroup>(android.R.id.content)
            .touchables.filterIsInstance<Button>().first { it.text == activity.getString(R.string.field_integer_type) }
        integer.performClick()
        // Drains the main looper so the type choice is applied before Apply runs.
        shadowOf(Looper.getMainLooper()).idle()

        // Calls the fragment's handler with the real menu item, the same path a tap on Apply
        // takes.
        activity.fragment.onOptionsItemSelected(shadowOf(activity).optionsMenu.findItem(R.id.menu_btn_apply))
        // The field exists in the feature class only after Apply has written to the table, so this
        // waits for it.
        waitFor { layer.featureClass?.getField("Depth") != null }
        assertEquals(Field.Type.INTEGER, layer.featureClass.getField("Depth").type)
    }
}
