package com.zenvozo.cmstandard_feature_info

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.MainActivity
import com.zenvozo.carrymap.controls.core.explorer2.source.SourceImpl
import com.zenvozo.carrymap.controls.core.keeper.Keeper
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import com.zenvozo.cm_basic.CopyFilesManager
import com.zenvozo.cm_feature_info.FeatureInfo
import com.zenvozo.cm_target.TargetRepository
import com.zenvozo.cm_basic.GpkgSource
import com.zenvozo.cm_identify.mapView
import com.zenvozo.cm_map.BasicMainActivity
import com.zenvozo.cm_types.GpkgItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.Serializable

/** F2: a tapped feature's info panel shows its name, layer, fields and coordinates; the bar and the menu act. */
@RunWith(RobolectricTestRunner::class)
class JobF2FeatureInfoTest {

    private lateinit var layer: GPKGMapLayer

    private fun openMap(): Activity {
        AppRun.launch()
        val gpkg = CopyFilesManager.toCopy!!.defaultGPKG.destFile
        layer = GPKGMapLayer("$gpkg/Points")
        layer.load()
        val fc = layer.featureClass
        val point = Geometry(Geometry.Type.POINT, false, false, fc.spatialReference)
        point.addPoint(GeoPoint(37.6, 55.7, fc.spatialReference))
        fc.insert(mapOf(fc.fieldShape to point, fc.getField("Name") to "Well", fc.getField("Description") to "Deep"))
        val layers = GpkgItem.Builder().build(GpkgSource(SourceImpl(File(gpkg, "Points").path, GpkgItem.TYPE)))!!.createLayers()
        val intent = Intent(AppRun.app, MainActivity::class.java).setAction(BasicMainActivity.KEY_ACTION_ADD_LAYERS)
            .putExtra(BasicMainActivity.KEY_INTENT_LAYERS_KEEPER, Keeper(data = layers) as Serializable)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        return AppRun.launch(intent).also { AppRun.settle(20) }
    }

    private fun tapWell(activity: Activity) {
        val mapView = activity.mapView!!
        val p = mapView.mapState.mapToDevice(GeoPoint(37.6, 55.7, SpatialReference.wgs84()).castToProjection(mapView.mapState.spatialReference))
        val t = SystemClock.uptimeMillis()
        val y = p.y + mapView.getChildAt(0).y
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, y, 0))
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, y, 0))
        AppRun.settle(30)
    }

    /** The panel's menu row button with this label. */
    private fun menu(activity: Activity, label: String): View {
        fun find(v: View): View? = if (v.isShown && v.contentDescription == label) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)!!
    }

    @Test
    fun panelBarAndMenu() {
        val map = openMap()
        tapWell(map)
        // Name, layer, symbol, the computed height and the fields.
        assertTrue(AppRun.texts(map).toString(), AppRun.texts(map).containsAll(listOf("Well", "Points", "Height", "Description", "Deep")))
        assertNotNull(map.findViewById<ImageView>(R.id.callout_object_symbol).drawable)

        // The coordinates bar: a tap shows the next format, a long press copies it.
        val coords = map.findViewById<TextView>(R.id.contentFeatureViewCoordinates)
        val first = coords.text.toString()
        map.findViewById<View>(R.id.contentFeatureViewCoords).performClick()
        assertNotEquals(first, coords.text.toString())
        map.findViewById<View>(R.id.contentFeatureViewCoords).performLongClick()
        val clipboard = map.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(coords.text.toString(), clipboard.primaryClip!!.getItemAt(0).text.toString())
        map.findViewById<View>(R.id.contentFeatureViewCoordsShare).performClick()
        AppRun.settle()
        assertTrue(AppRun.texts(map).contains(coords.text.toString()))
        (ShadowDialog.getLatestDialog() as Dialog).dismiss()

        // Share offers the export formats.
        menu(map, map.getString(R.string.action_share)).performClick()
        AppRun.settle()
        assertTrue(AppRun.texts(map).contains(map.getString(R.string.dlg_btn_gpx)))
        (ShadowDialog.getLatestDialog() as Dialog).dismiss()

        // Use as target: the feature's point becomes the stored target and the panel goes away.
        menu(map, map.getString(R.string.action_use_as_target)).performClick()
        AppRun.settle()
        assertEquals(37.6, TargetRepository(map).targetPoint!!.castToProjection(SpatialReference.wgs84()).x, 1e-4)
        assertEquals(PanelState.HIDDEN, (map as FeatureInfo.IActivity).featureInfoPanelHelper!!.panelState)
        tapWell(map)

        // Delete asks, then removes the feature from the GeoPackage.
        menu(map, map.getString(R.string.action_delete)).performClick()
        AppRun.settle()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        AppRun.settle()
        assertEquals(0, layer.allRows.count { it.caption == "Well" })
    }
}
