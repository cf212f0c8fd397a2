/*
 * Checks the one-tap point path on the map screen under Robolectric. Location permissions and the
 * GPS provider are enabled, and the app is launched once so the default GeoPackage path can be
 * read. A map with no layers is then opened, a GPS fix is simulated and the fast feature control
 * is clicked. The Points table is then reopened straight from the file to check that it holds
 * exactly one feature, with its name and position.
 */
package com.zenvozo.cm_map

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.fragment.app.FragmentActivity
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.MapFragment
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_basic.CopyFilesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * F6: on a map without layers, the fast feature button stores a point at the GPS fix, named "Point <date>",
 * in the default point layer it adds to the map, with no form.
 */
@RunWith(RobolectricTestRunner::class)
class JobF6FastFeatureTest {

    @Test
    fun pointAtGpsFix() {
        val app = AppRun.app
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        AppRun.launch()
        // The `!!` fails the test if the first launch has not filled in the copy plan, so this
        // read must come after that launch.
        val gpkg = CopyFilesManager.toCopy!!.defaultGPKG.destFile
        // The map opens with no layers, so the point layer that is checked later can only come
        // from the fast feature action itself.
        val map = AppRun.launch(AppRun.mapIntent(emptyList<Any>()))
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 55.75; longitude = 37.61; time = System.currentTimeMillis(); accuracy = 5f
        })
        AppRun.settle()

        val controls = (map as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<MapFragment>().single().controls
        controls.constrainedControls["FAST_FEATURE"]!!.view!!.performClick()
        AppRun.settle()

        val layer = GPKGMapLayer("$gpkg/Points")
        layer.load()
        val fc = layer.featureClass
        // `single()` fails if the click stored no row or more than one.
        val row = fc.getRows().single()
        assertTrue(row.getValue("Name").toString(), row.getValue("Name").toString().startsWith("Point "))
        // The stored geometry is read back in WGS84, so x is the longitude 37.61 and y is the
        // latitude 55.75 of the simulated fix, each within 1e-6 degrees.
        val point = fc.getGeometry(row.oid, SpatialReference.wgs84()).points.single()
        assertEquals(37.61, point.x, 1e-6)
        assertEquals(55.75, point.y, 1e-6)
        layer.dispose()
    }
}
