/*
 * Creates a point through the map's add-feature flow and reads it back from the GeoPackage. The
 * test launches the app and opens the map on the bundled Points layer. It presses the ADD_FEATURE
 * control and the second entry of its popup, types a degree-minute-second coordinate pair into the
 * creation form, and saves. editTexts finds the one visible text field inside the coordinates
 * frame.
 */
package com.zenvozo.cmstandard_creation_info

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.MapFragment
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_basic.CopyFilesManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** F5: add feature -> point, coordinates typed into the creation form, Create: the point is stored in the layer's GeoPackage. */
@RunWith(RobolectricTestRunner::class)
class JobF5CreateFeatureTest {

    /**
     * Recursive: an EditText counts only while shown, a group contributes its children's fields in
     * child order, and any other view contributes nothing.
     */
    private fun editTexts(v: View): List<EditText> = when (v) {
        is EditText -> if (v.isShown) listOf(v) else emptyList()
        is ViewGroup -> (0 until v.childCount).flatMap { editTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun pointByTypedCoordinates() {
        AppRun.launch()
        val gpkg = CopyFilesManager.toCopy!!.defaultGPKG.destFile
        val layers = AppRun.gpkgLayers(File(gpkg, "Points"))
        val map = AppRun.launch(AppRun.mapIntent(layers))
        (ShadowDialog.getLatestDialog() as? MaterialDialog)?.getActionButton(DialogAction.NEGATIVE)?.performClick()
        // Exactly one MapFragment must be attached; its controls are looked up by name.
        val controls = (map as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<MapFragment>().single().controls
        controls.constrainedControls["ADD_FEATURE"]!!.view!!.performClick()
        ((shadowOf(AppRun.app).latestPopupWindow.contentView as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        AppRun.settle()

        // Typed coordinates place the point; Create stores it.
        val input = editTexts(map.findViewById(R.id.featureCreationViewCoordinatesInputFrame)).single()
        // 55°7'24.42" is 55 + 7/60 + 24.42/3600 ≈ 55.1234, and 37°37'3.10" is 37 + 37/60 +
        // 3.10/3600 ≈ 37.6175: the values checked at the end.
        input.setText("55°7'24.42\"N, 37°37'3.10\"E")
        // The search editor action submits the typed coordinates before Create is pressed.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        AppRun.settle()
        map.findViewById<View>(R.id.featureCreationViewButtonSave).performClick()
        AppRun.settle()

        // The bundled layer starts empty.
        val layer = GPKGMapLayer("$gpkg/Points")
        layer.load()
        val rows = layer.featureClass.getRows().toList()
        assertEquals(1, rows.size)
        val point = layer.featureClass.getGeometry(rows[0].oid, SpatialReference.wgs84()).points.single()
        // x is longitude and y latitude, both within 1e-4 of the typed values.
        assertEquals(37.6175, point.x, 1e-4)
        assertEquals(55.1234, point.y, 1e-4)
        layer.dispose()
    }
}
