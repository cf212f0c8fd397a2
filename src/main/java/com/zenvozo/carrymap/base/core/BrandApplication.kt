/*
 * Supplies the brand's settings to the Application it extends and sends logging to the system log.
 * createBrandData builds one BrendData from the app's string, drawable and raw resources,
 * including links, images, the default GeoPackage and the settings for each screen. The other
 * overrides give the raw resource fields for the what's-new content, an event log and an exception
 * logger that write to Logcat under one tag, and an empty analytics setup.
 */
package com.zenvozo.carrymap.base.core

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.zenvozo.carrymap.base.R
import com.zenvozo.carrymap.sdk.SDK
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.cm_about_app.CMAboutApp
import com.zenvozo.cm_basic.Deeplinks
import com.zenvozo.cm_basic.IBrandData
import com.zenvozo.cm_cloud.Cloud
import com.zenvozo.cm_coordinates.GeoSubpath
import com.zenvozo.cm_library.CatalogType
import com.zenvozo.cm_types.CMTypes
import com.zenvozo.iservices.ILog
import java.lang.reflect.Field
import java.net.URL

/**
 * The app's Application: the brand's data, taken from the brand resources (res/values/brand.xml), for the base
 * Application that configures every module. Analytics and crash reports go to the system log.
 */
class BrandApplication : Application() {

    override fun createBrandData(): BrendData {
        val appName = getString(R.string.brand_app_name)
        val cloudUrl = getString(R.string.brand_cloud_url)
        // The app name is reused as the public directory name and the GPX creator name. URL throws
        // MalformedURLException if brand_deeplink_base is not a valid URL.
        return BrendData(
            appName = appName,
            deepLinks = Deeplinks(URL(getString(R.string.brand_deeplink_base)), setOf(GeoSubpath())),
            customSchemes = emptySet(),
            splashResId = R.drawable.img_brand_splash,
            publicDirectoryName = appName,
            bookmarksDirName = getString(R.string.brand_bookmarks_dir),
            printMapPdfName = getString(R.string.brand_print_pdf_name),
            gpxCreatorName = appName,
            importFileTextRID = R.string.msg_importing,
            libraryMenuTransparentLogoRID = R.drawable.img_brand_logo,
            notificationRID = R.drawable.img_brand_notification,
            resourcesToCopy = IBrandData.ResourcesToCopy(DefaultGpkg(), emptyList()),
            markerImages = IBrandData.ImagesSet(
                listOf(R.drawable.img_pushpin_red, R.drawable.img_pushpin_blue), R.drawable.img_pushpin_red
            ),
            myLocationIcons = IBrandData.ImagesSet(
                listOf(R.drawable.img_my_location_blue, R.drawable.img_my_location_green), R.drawable.img_my_location_blue
            ),
            target = BrendData.Target(needsAzimuth = true),
            libraryTabForFirstSession = CatalogType.MAPS,
            catalog = CMTypes.Images(R.drawable.img_catalog_project, R.drawable.img_catalog_map),
            cloud = if (cloudUrl.isEmpty()) null else Cloud(cloudUrl, null),
            onlineMaps = true,
            mapPurchase = MapPurchase(R.raw.purchases, getString(R.string.brand_my_orders_url)),
            menuSublink = BrendData.MenuSublink(R.raw.img_action_share, getString(R.string.act_library_menu_sublink), getString(R.string.brand_website_url)),
            help = IBrandData.Help(getString(R.string.brand_help_url)),
            aboutApp = CMAboutApp(
                null, null,
                CMAboutApp.Logo(R.drawable.img_brand_logo, getString(R.string.brand_website_url)),
                CMAboutApp.ContactDevelopers(getString(R.string.brand_support_email)),
                CMAboutApp.PrivacyPolicy(getString(R.string.brand_privacy_url)),
                null
            ),
            settings = IBrandData.Settings(
                IBrandData.Settings.CircularRuler(defaultVisible = false),
                IBrandData.Author(getString(R.string.settings_section_author_title), null),
                deviceID = true
            ),
            whatsNew = BrendData.WhatsNew("en", setOf("en"))
        )
    }

    /**
     * Uses reflection to list the public fields of the generated R.raw class, which covers every
     * raw resource id.
     */
    override fun getRawFieldsForWhatsNew(): Array<Field> = R.raw::class.java.fields

    /**
     * Left empty: no analytics or crash service is set up here, and events reach Logcat through
     * createLog and createExceptionLogger.
     */
    override fun setupAnalyticsAndCrashlytics() {}

    override fun createLog(context: Context): ILog = object : ILog {
        override fun logEvent(event: String) {
            Log.i(TAG, event)
        }

        override fun logEvent(event: String, bundle: Bundle) {
            // The bundle is written through its toString, on the same line as the event name.
            Log.i(TAG, "$event $bundle")
        }
    }

    override fun createExceptionLogger() = SDK.ExceptionLogger { ex -> Log.e(TAG, ex.message, ex) }

    /** The bundled GeoPackage (res/raw/default_gpkg.gpkg) and its layers by geometry. */
    class DefaultGpkg : IBrandData.ResourcesToCopy.DefaultGPKG(R.raw.default_gpkg, "default.gpkg") {
        /**
         * The layer depends on the geometry type. POINT or MULTIPOINT always gives "Points",
         * whatever isTrack is. POLYLINE gives "Tracks" or "Lines". Every other type gives
         * "Polygon_tracks" or "Polygons", depending on isTrack.
         */
        override fun getLayerName(geometryType: Geometry.Type, isTrack: Boolean) = when (geometryType) {
            Geometry.Type.POINT, Geometry.Type.MULTIPOINT -> "Points"
            Geometry.Type.POLYLINE -> if (isTrack) "Tracks" else "Lines"
            else -> if (isTrack) "Polygon_tracks" else "Polygons"
        }
    }

    companion object {
        /**
         * The tag shared by every event and exception line in Logcat.
         */
        private const val TAG = "App"
    }
}
