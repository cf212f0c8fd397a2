package com.zenvozo.cmstandard_feature_info

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.view.identify.IdentifyView
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import com.zenvozo.cm_feature_info.FeatureInfo
import com.zenvozo.cm_target.TargetRepository
import com.zenvozo.cm_identify.mapView
import com.zenvozo.cm_objects.ObjectsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** F2: a tapped feature's info panel shows its name, layer, fields and coordinates; the bar and the menu act. */
@RunWith(RobolectricTestRunner::class)
class JobF2FeatureInfoTest {

    @Test
    fun panelBarAndMenu() {
        val map = FeatureMap.open(withMapFile = true)
        FeatureMap.tap(map)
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
        FeatureMap.menu(map, map.getString(R.string.action_share)).performClick()
        AppRun.settle()
        assertTrue(AppRun.texts(map).contains(map.getString(R.string.dlg_btn_gpx)))
        (ShadowDialog.getLatestDialog() as Dialog).dismiss()

        // Use as target: the feature's point becomes the stored target and the panel goes away.
        FeatureMap.menu(map, map.getString(R.string.action_use_as_target)).performClick()
        AppRun.settle()
        assertEquals(37.6, TargetRepository(map).targetPoint!!.castToProjection(SpatialReference.wgs84()).x, 1e-4)
        assertEquals(PanelState.HIDDEN, (map as FeatureInfo.IActivity).featureInfoPanelHelper!!.panelState)
        FeatureMap.tap(map)

        // Delete asks, then removes the feature from the GeoPackage.
        FeatureMap.menu(map, map.getString(R.string.action_delete)).performClick()
        AppRun.settle()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        AppRun.settle()
        assertEquals(0, FeatureMap.layer.allRows.count { it.caption == "Well" })

        // A map file's feature: zoom to it, create here (the add-feature menu), show all objects (the objects list).
        FeatureMap.tap(map, 37.7)
        assertTrue(AppRun.texts(map).toString(), AppRun.texts(map).contains("Points"))
        // Its attributes, read from the map file, are the web view's description.
        val described = shadowOf(map.findViewById<IdentifyView>(R.id.contentFeatureViewWeb)).lastLoadDataWithBaseURL?.data
        assertTrue(described.toString(), described.orEmpty().contains("<td>Spring</td>") && described.orEmpty().contains("<td>Deep</td>"))
        val scale = map.mapView!!.mapState.planarScale
        FeatureMap.menu(map, map.getString(R.string.action_zoom_feature)).performClick()
        AppRun.settle()
        assertNotEquals(scale, map.mapView!!.mapState.planarScale, 1.0)
        FeatureMap.menu(map, map.getString(R.string.action_create_here)).performClick()
        AppRun.settle()
        assertTrue(shadowOf(AppRun.app).latestPopupWindow.isShowing)
        shadowOf(AppRun.app).latestPopupWindow.dismiss()
        FeatureMap.menu(map, map.getString(R.string.action_objects)).performClick()
        AppRun.settle()
        assertEquals(ObjectsActivity::class.java.name, shadowOf(map).nextStartedActivity.component!!.className)
    }
}
