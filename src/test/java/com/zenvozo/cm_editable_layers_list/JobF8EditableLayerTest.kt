/*
 * Opens the map screen and starts a point feature from the ADD_FEATURE menu. From the form's layer
 * row it creates a layer named through the keyboard, then checks both the form's selected layer
 * and the GeoPackage's own registration of the new table.
 */
package com.zenvozo.cm_editable_layers_list

import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.MapFragment
import com.zenvozo.cm_basic.CopyFilesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** F8: from the creation form's layer row, "Create a new layer" makes a point layer in the default GeoPackage and selects it. */
@RunWith(RobolectricTestRunner::class)
class JobF8EditableLayerTest {

    @Test
    fun createLayer() {
        // The app is launched first, and only then is the default GeoPackage's file read from
        // CopyFilesManager.
        AppRun.launch()
        val gpkg = CopyFilesManager.toCopy!!.defaultGPKG.destFile
        val layers = AppRun.gpkgLayers(File(gpkg, "Points"))
        val map = AppRun.launch(AppRun.mapIntent(layers))
        (ShadowDialog.getLatestDialog() as? MaterialDialog)?.getActionButton(DialogAction.NEGATIVE)?.performClick()
        // Add feature -> point: the form opens on the default point layer.
        val controls = (map as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<MapFragment>().single().controls
        // In the ADD_FEATURE popup, the second child of the first row is the point choice.
        controls.constrainedControls["ADD_FEATURE"]!!.view!!.performClick()
        ((shadowOf(AppRun.app).latestPopupWindow.contentView as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        AppRun.settle()
        // This text shows which layer the form writes to: Points before the change, the new layer
        // after.
        val layerName = map.findViewById<android.widget.TextView>(R.id.feature_creation_layer_name)
        assertEquals("Points", layerName.text.toString())

        // Layer row -> the list -> create a new layer, named and confirmed from the keyboard.
        map.findViewById<View>(R.id.feature_creation_layer_layout).performClick()
        AppRun.settle()
        map.findViewById<View>(R.id.editable_layers_list_create).performClick()
        AppRun.settle()
        // The name is confirmed with the keyboard's Done action rather than a button.
        val name = map.findViewById<EditText>(R.id.editable_layers_list_item_text)
        name.setText("Wells")
        name.onEditorAction(EditorInfo.IME_ACTION_DONE)
        AppRun.settle()

        assertEquals("Wells", layerName.text.toString())
        // gpkg_geometry_columns is the GeoPackage table that registers each feature table's
        // geometry type, so POINT confirms a point layer. use closes both the cursor and the
        // database.
        SQLiteDatabase.openDatabase(gpkg.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT geometry_type_name FROM gpkg_geometry_columns WHERE table_name = ?", arrayOf("Wells")).use {
                assertTrue(it.moveToFirst())
                assertEquals("POINT", it.getString(0))
            }
        }
    }
}
