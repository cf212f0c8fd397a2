/*
 * Puts three foreign-format files into AppDirectories.local: a KMZ zip holding one KML placemark,
 * a GPX file with a waypoint and a two-point track, and a zip of the shapefile parts exported from
 * default.gpkg's Points layer. The test then selects the My data tab and taps each file. Every tap
 * must report msg_import_successful with the expected GeoPackage name and leave a non-empty file
 * of that name beside the source. The success dialog is closed before the next tap.
 */
package com.zenvozo.cm_open

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.tabs.TabLayout
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.R
import com.zenvozo.carrymap.sdk.shapeFile.ShapeFile
import com.zenvozo.cm_basic.AppDirectories
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** S8: KMZ, zipped shapefile and GPX files in My data are converted to GeoPackages. */
@RunWith(RobolectricTestRunner::class)
class JobS8ConvertToGpkgTest {

    /**
     * Each map entry becomes a zip entry under its name holding its bytes; use closes the stream,
     * which finishes the archive.
     */
    private fun zip(file: File, entries: Map<String, ByteArray>) = ZipOutputStream(file.outputStream()).use { zip ->
        entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes) }
    }

    @Test
    fun convertsKmzShapeGpx() {
        // The shapefile export below reads default.gpkg from the local folder, so the files are
        // written only after a launch.
        AppRun.launch()
        val local = File(AppDirectories.local)
        zip(File(local, "Peaks.kmz"), mapOf("doc.kml" to """<?xml version="1.0"?><kml xmlns="http://www.opengis.net/kml/2.2"><Document>
            <Placemark><name>Top</name><Point><coordinates>10.5,47.2,0</coordinates></Point></Placemark></Document></kml>""".toByteArray()))
        File(local, "Walk.gpx").writeText("""<?xml version="1.0"?><gpx version="1.1" creator="t" xmlns="http://www.topografix.com/GPX/1/1">
            <wpt lat="47.2" lon="10.5"><name>Start</name></wpt><trk><name>Walk</name><trkseg><trkpt lat="47.2" lon="10.5"/>
            <trkpt lat="47.3" lon="10.6"/></trkseg></trk></gpx>""")
        // A shapefile as another program gives it, zipped.
        val shp = File(AppRun.app.cacheDir, "shp")
        // The parts written to the cache folder shp are zipped flat, each under its own file name.
        ShapeFile.exportToShape(File(local, "default.gpkg"), shp, false, "Points")
        zip(File(local, "Roads.zip"), shp.listFiles()!!.associate { it.name to it.readBytes() })
        val library = AppRun.launch()
        // The My data tab.
        library.findViewById<TabLayout>(R.id.tabs)!!.getTabAt(1)!!.select()
        AppRun.settle(30)
        // Peaks is tapped with its extension, Roads and Walk without; every result takes the
        // source's base name plus .gpkg, so Roads.zip gives Roads.gpkg.
        for ((name, gpkg) in listOf("Peaks.kmz" to "Peaks.gpkg", "Roads" to "Roads.gpkg", "Walk" to "Walk.gpkg")) {
            AppRun.tapItem(library, name, 30)
            assertTrue(AppRun.texts(library).contains(library.getString(R.string.msg_import_successful, gpkg)))
            // length() is 0 for a file that does not exist, so this also proves the GeoPackage was
            // created.
            assertTrue(File(local, gpkg).length() > 0)
            (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
            AppRun.settle()
        }
    }
}
