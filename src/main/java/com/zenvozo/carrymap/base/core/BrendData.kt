/*
 * Holds a brand's configuration as an IBrandData: names, resource IDs and optional features, with
 * null marking an absent feature. The nested WhatsNew picks a language from the device locale and
 * stores the matching raw "whats new" texts in WhatsNewManager.
 */
package com.zenvozo.carrymap.base.core

import android.net.Uri
import android.os.Build
import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.controls.getRawStringByID
import com.zenvozo.cm_about_app.CMAboutApp
import com.zenvozo.cm_basic.Deeplinks
import com.zenvozo.cm_basic.IBrandData
import com.zenvozo.cm_cloud.Cloud
import com.zenvozo.cm_library.CatalogType
import com.zenvozo.cm_types.CMTypes
import com.zenvozo.whats_new.WhatsNewManager
import java.util.Locale

data class BrendData(

    override val appName: String,
    override val deepLinks: Deeplinks?,
    val customSchemes: Set<String>,
    val splashResId: Int,
    override val publicDirectoryName: String,
    val bookmarksDirName: String,
    val printMapPdfName: String,
    override val gpxCreatorName: String,
    val importFileTextRID: Int,
    val libraryMenuTransparentLogoRID: Int,
    val notificationRID: Int,
    override val resourcesToCopy: IBrandData.ResourcesToCopy,
    override val markerImages: IBrandData.ImagesSet,
    override val myLocationIcons: IBrandData.ImagesSet,
    val target: Target,
    val libraryTabForFirstSession: CatalogType,
    val catalog: CMTypes.Images,
    val cloud: Cloud?,
    val onlineMaps: Boolean,
    val mapPurchase: MapPurchase?,

    val menuSublink: MenuSublink?,
    override val help: IBrandData.Help,
    val aboutApp:CMAboutApp,
    override val settings: IBrandData.Settings,
    val whatsNew: WhatsNew?

): IBrandData {
    /**
     * Returns whatever the IBrandData default implementation gives for this URI.
     */
    override fun getDeeplinkSubpath(uri:Uri):Deeplinks.Subpath?{
        return super.getDeeplinkSubpath(uri)
    }
    data class WhatsNew(
        val defaultLocale: String,
        val supportedLanguages: Set<String>
    ) {
         fun setup(app: Application){
            val resources = app.resources
            // On API 24 and above the first entry of the locale list is used, or English if the
            // list is empty; older versions read the single deprecated locale.
            val locale = if (Build.VERSION.SDK_INT >= 24) {
                val locales = resources.configuration.locales
                if (!locales.isEmpty) locales[0] else Locale.ENGLISH
            } else {
                @Suppress("DEPRECATION")
                resources.configuration.locale
            }
            val all = app.getRawFieldsForWhatsNew()
            val packageName = app.packageName
            val language = locale.language
            // With supportedLanguages {"en", "de"}, a "de" device gives suffix "de", while a "fr"
            // device falls back to defaultLocale.
            val suffix = if (supportedLanguages.contains(language)) language.lowercase(Locale.ROOT) else defaultLocale
            for (field in all) {
                val name = field.name
                // A field is kept only when its name contains both "whats_new" and the suffix;
                // each match is stored under its own field name.
                if (name.contains("whats_new")&&name.contains(suffix)) {
                    // The raw resource ID is looked up by name in the app's package through ADE's
                    // resources.
                    val id = ADE.getResources().getIdentifier(name, "raw", packageName)
                    WhatsNewManager.storeWhatsNew(name, getRawStringByID(app, id))
                }
            }
        }
    }

    /**
     * Icon resource, title and URL for a menu sublink.
     */
    data class MenuSublink(
        val iconRID: Int,
        val title: String,
        val url: String
    )

    /**
     * needsAzimuth is the only target flag held here.
     */
    data class Target(
        val needsAzimuth: Boolean
    )
}
