/*
 * Shared setup for the feature panel tests. It opens the map screen on the default GeoPackage's
 * Points layer holding a point named Well at 37.6, 55.7, and optionally a second layer from a map
 * file holding Spring at 37.7. open must be called first, since it sets layer, which the tests
 * read afterwards; prepare receives the feature class before Well is inserted. tap presses at a
 * longitude on Well's latitude, and menu finds a visible button by its content description.
 */
package com.zenvozo.cmstandard_feature_info

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.controls.core.explorer2.source.SourceImpl
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_basic.CopyFilesManager
import com.zenvozo.cm_identify.mapView
import com.zenvozo.carrymap.base.core.manager.explorer.item.CMItem
import com.zenvozo.cm_basic.AppDirectories
import com.zenvozo.cm_types.BasicCmfItem
import org.json.JSONObject
import java.io.File

/** For the F2-F4 tests: the map opened on the bundled Points layer with one point, "Well", as F1's test does. */
object FeatureMap {
    /**
     * Set by each open call to the Points layer it opened, and left loaded; reading it before open
     * throws.
     */
    lateinit var layer: GPKGMapLayer

    /** The map opened on the Points layer and, [withMapFile], a map file made of it with a spring east of the well. */
    fun open(withMapFile: Boolean = false, prepare: (FeatureClass) -> Unit = {}): Activity {
        AppRun.launch()
        val gpkg = CopyFilesManager.toCopy!!.defaultGPKG.destFile
        val mapFile = if (withMapFile) File(AppDirectories.local, "Springs.cmf2") else null
        if (mapFile != null) {
            // The copy is made before Well is inserted, so the map file's data has Spring but no
            // Well. copyTo does not overwrite, so it throws if springs.gpkg is already in the
            // cache.
            val data = File(AppRun.app.cacheDir, "springs.gpkg").apply { gpkg.copyTo(this) }
            GPKGMapLayer("$data/Points").apply { load(); addPoint(featureClass, 37.7, "Spring") }.dispose()
            AppRun.writeMapFile(mapFile, JSONObject().put("wkid", 4326).put("metadata", JSONObject().put("Name", "Springs")), data.inputStream())
        }
        layer = GPKGMapLayer("$gpkg/Points")
        layer.load()
        // prepare runs first, so Well's row is written after any fields it adds.
        prepare(layer.featureClass)
        addPoint(layer.featureClass, 37.6, "Well")
        // The Points layer comes first, followed by the map file's layers if there is a map file.
        val layers = AppRun.gpkgLayers(File(gpkg, "Points")) +
            (mapFile?.let { CMItem.Builder().build(SourceImpl(it.path, BasicCmfItem.TYPE))!!.createLayers() } ?: emptyList())
        val intent = AppRun.mapIntent(ArrayList(layers))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        return AppRun.launch(intent).also { AppRun.settle(20) }
    }

    private fun addPoint(fc: FeatureClass, x: Double, name: String) {
        val point = Geometry(Geometry.Type.POINT, false, false, fc.spatialReference)
        point.addPoint(GeoPoint(x, 55.7, fc.spatialReference))
        // Every point shares latitude 55.7 and the description Deep; only longitude and name
        // differ.
        fc.insert(mapOf(fc.fieldShape to point, fc.getField("Name") to name, fc.getField("Description") to "Deep"))
    }

    /** A tap on the map at longitude [x] (the well's latitude). */
    fun tap(activity: Activity, x: Double = 37.6) {
        val mapView = activity.mapView!!
        val p = mapView.mapState.mapToDevice(GeoPoint(x, 55.7, SpatialReference.wgs84()).castToProjection(mapView.mapState.spatialReference))
        val t = SystemClock.uptimeMillis()
        // The first child's y is added because mapToDevice gives pixels inside that child, not in
        // the map view's frame.
        val y = p.y + mapView.getChildAt(0).y
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, y, 0))
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, y, 0))
        AppRun.settle(30)
    }

    /** The panel's menu row button with this label. */
    fun menu(activity: Activity, label: String): View {
        // Depth-first over the whole window: the first shown view whose content description equals
        // label wins, and !! throws if none does.
        fun find(v: View): View? = if (v.isShown && v.contentDescription == label) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)!!
    }
}
