/*
 * Runs the photo route for adding a feature. It enables a camera, the permissions and GPS, and
 * opens a map with the GeoPackage's Points layer. It delivers a GPS fix and picks the camera entry
 * from the add-feature popup. The test then plays the camera app's part: it writes a JPEG where
 * the capture intent's output uri points and returns RESULT_OK. After Save, the Points table is
 * reopened from the file to check the point's position and its single attachment.
 */
package com.zenvozo.cm_map

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.MapFragment
import com.zenvozo.carrymap.sdk.geodatabase.Attachments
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

/** F7: add feature -> camera: the shot's location places the point, Create stores it with the photo attached. */
@RunWith(RobolectricTestRunner::class)
class JobF7PhotoFeatureTest {

    @Test
    fun pointFromPhoto() {
        val app = AppRun.app
        // The device reports a camera and CAMERA is granted along with location, all before the
        // first launch.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        AppRun.launch()
        val gpkg = CopyFilesManager.toCopy!!.defaultGPKG.destFile
        val layers = AppRun.gpkgLayers(File(gpkg, "Points"))
        val map = AppRun.launch(AppRun.mapIntent(layers))
        (ShadowDialog.getLatestDialog() as? MaterialDialog)?.getActionButton(DialogAction.NEGATIVE)?.performClick()
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 55.75; longitude = 37.61; time = System.currentTimeMillis(); accuracy = 5f
        })
        AppRun.settle()

        // Add feature -> camera: the camera app is asked for a photo into the app's file.
        val controls = (map as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<MapFragment>().single().controls
        // The click shows a popup window, and the next line reaches its entries through the
        // application's latest popup window.
        controls.constrainedControls["ADD_FEATURE"]!!.view!!.performClick()
        ((shadowOf(app).latestPopupWindow.contentView as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(4).performClick()
        AppRun.settle()
        // The capture is started for a result, so it is read from the map activity's
        // started-for-result queue, not from the application's queue.
        val started = shadowOf(map).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        // The `!!` fails the test if the capture intent carries no output uri. Its last path
        // segment names the file the test writes next.
        val output = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The camera app writes the shot where the uri points (the app's pictures folder).
        File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.lastPathSegment!!).outputStream().use {
            // An 8x8 JPEG at quality 90 is enough to give the app a real image file at that path.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The result carries null data, the same as a camera app that writes to the output uri
        // returns, so the app has to take the shot from that file.
        shadowOf(map).receiveResult(started.intent, Activity.RESULT_OK, null)
        AppRun.settle()
        map.findViewById<View>(R.id.featureCreationViewButtonSave).performClick()
        AppRun.settle()

        val layer = GPKGMapLayer("$gpkg/Points")
        layer.load()
        val fc = layer.featureClass
        val row = fc.getRows().single()
        val point = fc.getGeometry(row.oid, SpatialReference.wgs84()).points.single()
        assertEquals(37.61, point.x, 1e-6)
        assertEquals(55.75, point.y, 1e-6)
        // The attachment count is taken for the new feature's oid alone and must be exactly one,
        // the photo.
        val attachments = Attachments(fc, null)
        assertEquals(1, attachments.getAttachments(row.oid, false).toList().size)
        layer.dispose()
    }
}
