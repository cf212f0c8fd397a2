/*
 * Shares a GeoPackage layer and then one of its features through the UI. The test copies the
 * bundled GeoPackage into filesDir/data and adds points named Well and Spring. It registers
 * DownloadMapService for binding and opens ExplorerActivity on an ItemsFragment over that folder,
 * then finds the Points row. The row's ShareAction must offer four formats, and choosing KMZ must
 * start a chooser whose stream file holds a KML with both names. A ShareView then shares only
 * Spring, and choosing GPX must give a file with a waypoint for Spring and no Well.
 */
package com.zenvozo.cm_share

import com.zenvozo.carrymap.base.AppRun.waitFor
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListView
import androidx.core.content.FileProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.carrymap.base.core.manager.explorer.action.ItemActions
import com.zenvozo.carrymap.controls.core.action.model.ShareAction
import com.zenvozo.carrymap.controls.core.explorer2.ItemFactory
import com.zenvozo.carrymap.controls.core.explorer2.item.Directory
import com.zenvozo.carrymap.controls.core.explorer2.item.Item
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_basic.AppDirectories
import com.zenvozo.cm_catalog.DataScanner
import com.zenvozo.cm_library.ExplorerActivity
import com.zenvozo.cm_library.ItemsFragment
import com.zenvozo.cm_open.DownloadMapService
import com.zenvozo.cm_types.Gpkg
import com.zenvozo.cm_types.GpkgItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.zip.ZipFile

/** X3: a GeoPackage layer shared from the library's data list goes out as a KMZ holding its features; one feature
 *  shared from its info panel goes out as GPX. */
@RunWith(RobolectricTestRunner::class)
class JobX3ShareLayerTest {

    /**
     * Depth-first search for a Button whose text equals the given string: the view itself is
     * checked first, then each child in order, and null comes back when none matches.
     */
    private fun View.button(text: String): View? = if (this is Button && this.text == text) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).button(text) } }

    /** The file the share chooser was started with (in the temporary folder). */
    private fun shared(chooser: Intent): File {
        // The chooser wraps the send intent in EXTRA_INTENT; the last segment of that intent's
        // EXTRA_STREAM Uri, cut after any remaining slash, is looked up as a file name in
        // AppDirectories.temp.
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        return File(AppDirectories.temp, uri.lastPathSegment!!.substringAfterLast('/'))
    }

    @Test
    fun layerAsKmzFeatureAsGpx() {
        val app = RuntimeEnvironment.getApplication()
        // mkdirs makes sure filesDir/data exists before the copy, and apply returns the folder
        // itself.
        val dir = File(app.filesDir, "data").apply { mkdirs() }
        val gpkg = File(dir, "walks.gpkg")
        app.resources.openRawResource(R.raw.default_gpkg).use { input -> gpkg.outputStream().use { input.copyTo(it) } }
        val layer = GPKGMapLayer("$gpkg/Points")
        layer.load()
        val fc = layer.featureClass
        // Both points share one position and differ only in Name, the text the KMZ and GPX checks
        // look for.
        for (name in listOf("Well", "Spring")) {
            val point = Geometry(Geometry.Type.POINT, false, false, fc.spatialReference)
            point.addPoint(GeoPoint(37.6, 55.7, fc.spatialReference))
            fc.insert(mapOf(fc.fieldShape to point, fc.getField("Name") to name))
        }

        // A folder's data list (Factories.dataLibrary) in the library's explorer.
        val scanner = DataScanner(ItemFactory(listOf(Directory.Builder(R.drawable.img_catalog_directory), Gpkg.Builder(), GpkgItem.Builder())))
        // The explorer is given the fragment class to host and its arguments: a scanner with
        // folder, GeoPackage and GeoPackage-item builders, over the data folder as a FileSource.
        val intent = Intent(app, ExplorerActivity::class.java)
            .putExtra(ExplorerActivity.KEY_INTENT_FRAGMENT_CLASS, ItemsFragment::class.java)
            .putExtra(ExplorerActivity.KEY_INTENT_FRAGMENT_ARGUMENTS, ItemsFragment.createArgs(scanner, FileSource(dir, Directory.TYPE), null))
        // The binding is registered before the activity is built, so a bind to DownloadMapService
        // during setup receives the binder of a created service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DownloadMapService::class.java),
            Robolectric.buildService(DownloadMapService::class.java).create().get().onBind(Intent()))
        val activity = Robolectric.buildActivity(ExplorerActivity::class.java, intent).setup().get()
        val fragment = waitFor { activity.fragment as? ItemsFragment }
        val list = waitFor { fragment.view?.findViewById<ExpandableListView>(R.id.frg_explorer_lst_content) }
        // The adapter is polled until it has a group; the children of group 0 are then searched
        // for the item named Points, the layer inside walks.gpkg.
        val points = waitFor { list.expandableListAdapter?.takeIf { it.groupCount > 0 }?.let { a ->
            (0 until a.getChildrenCount(0)).map { a.getChild(0, it) as Item }.firstOrNull { it.name.toString() == "Points" } } }

        // AppDirectories and FileProvider keep the paths of the sandbox's first test: let this test's external cache
        // be that one, as the app has a single one.
        ShadowEnvironment.setExternalStorageDirectory(File(AppDirectories.temp).parentFile!!.parentFile!!.toPath())
        // FileProvider keeps its path strategies in the static sCache map; clearing it makes the
        // next Uri be built against the storage directory set just above.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // The row's share action offers the formats (GPX too, for points) and shares the KMZ written.
        fragment.onActionClick(points, ItemActions(false).create(points).first { it is ShareAction })
        val formats = waitFor { ShadowDialog.getLatestDialog() as? MaterialDialog }
        // The order matters: KMZ is at index 1, which the next call selects.
        assertEquals(listOf("GeoPackage", "KMZ", "Shapefile", "GPX"), formats.items!!.map { it.toString() })
        // The dialog's selection callback is called directly with index 1 and a throwaway view,
        // standing for a tap on KMZ.
        formats.onItemSelected(formats, View(app), 1, "KMZ", false)
        val kmz = shared(waitFor { shadowOf(activity).nextStartedActivity })
        assertTrue(kmz.name.endsWith(".kmz"))
        // The KMZ is opened as a zip and the first entry ending in .kml is read as text; first
        // throws if there is none.
        val kml = ZipFile(kmz).use { zip -> zip.getInputStream(zip.entries().toList().first { it.name.endsWith(".kml") }).reader().readText() }
        assertTrue(kml.contains("Well") && kml.contains("Spring"))

        // From a feature's info panel (InfoPanel.onShareFeature, presentShare): that one row, chosen as GPX.
        val spring = layer.allRows.first { it.caption == "Spring" }.oid
        // onFinishInflate is called directly to attach the presenter; the format dialog it opens
        // is read on the next line, and the interactor is limited to the Spring row.
        ShareView(activity).onFinishInflate(SharePresenter(GPKGFeatureShareInteractor(layer, spring, GPXFields("Description"))))
        (ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView.button(app.getString(R.string.dlg_btn_gpx))!!.performClick()
        val gpx = shared(waitFor { shadowOf(activity).nextStartedActivity }).readText()
        assertTrue(gpx.contains("<wpt") && gpx.contains("Spring"))
        // Well must be missing, which shows that only the one feature was written.
        assertFalse(gpx.contains("Well"))
    }
}
