package com.zenvozo.cm_basic

import android.content.Context
import android.os.Bundle
import com.zenvozo.carrymap.sdk.SDK
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.controls.core.explorer2.ItemFactory
import com.zenvozo.cm_about_app.CMAboutApp
import com.zenvozo.cm_recent.Recent
import com.zenvozo.cm_types_specific.ProjectItem
import com.zenvozo.cmstandard_settings.SettingsManager
import com.zenvozo.iservices.ILog

/** Test-only Application: what carrymap.base.core.Application.onInitialize sets up for settings, about, projects. */
class TestApp : CMBasic.Application<TestApp.Brand, SettingsManager>() {
    inner class Brand : IBrandData {
        override val appName = getString(R.string.brand_app_name)
        override val settings = IBrandData.Settings(IBrandData.Settings.CircularRuler(false), IBrandData.Author(appName, null), true)
        override val help: IBrandData.Help? = null
        override val deepLinks: Deeplinks? = null
        override val publicDirectoryName = appName
        override val markerImages = IBrandData.ImagesSet(listOf(R.drawable.img_pushpin_red), R.drawable.img_pushpin_red)
        override val myLocationIcons = IBrandData.ImagesSet(listOf(R.drawable.img_my_location_blue), R.drawable.img_my_location_blue)
        override val resourcesToCopy = IBrandData.ResourcesToCopy(object : IBrandData.ResourcesToCopy.DefaultGPKG(0, "default.gpkg") {
            override fun getLayerName(geometryType: Geometry.Type, isTrack: Boolean) = "points"
        }, emptyList())
        override val gpxCreatorName = appName
    }

    override fun onInitialize() {
        val projects = ItemFactory(listOf(ProjectItem.Builder()))
        Recent.setup(Recent("com.zenvozo.carrymap.base.core.manager.explorer.RecentManager", projects, projects, projects))
        super.onInitialize()
        CMAboutApp.shared = CMAboutApp(null, null, CMAboutApp.Logo(R.drawable.img_pushpin_red, getString(R.string.brand_website_url)),
            CMAboutApp.ContactDevelopers(getString(R.string.brand_support_email)), CMAboutApp.PrivacyPolicy(getString(R.string.brand_privacy_url)), null)
    }

    override fun setupAnalyticsAndCrashlytics() {}
    override fun createLog(context: Context) = object : ILog {
        override fun logEvent(event: String) {}
        override fun logEvent(event: String, bundle: Bundle) {}
    }
    override fun getWhatsNewResources() {}
    override fun createBrandData() = Brand()
    override fun createSettings() = SettingsManager(this)
    override fun createExceptionLogger() = SDK.ExceptionLogger { }
    override fun onVersionUpdate() {}
    override fun presentFlow(flow: CMBasic.AppFlow) {}
}
