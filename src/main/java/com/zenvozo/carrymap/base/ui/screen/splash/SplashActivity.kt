package com.zenvozo.carrymap.base.ui.screen.splash

import android.net.Uri
import com.zenvozo.ade.ui.screen.Layout
import com.zenvozo.cm_basic.DeeplinkData
import com.zenvozo.cm_basic.Deeplinks
import com.zenvozo.cm_coordinates.GeoDeeplinkData
import com.zenvozo.cm_splash.BasicSplashActivity

/**
 * The launcher: the splash of the base Application's start. The brand's only deep link is a point on the map
 * (geo?x=..&y=..), handed on to the library and the map.
 */
@Layout(layoutName = "act_splash")
open class SplashActivity : BasicSplashActivity() {

    override fun handleDeeplink(deeplink: Uri, deeplinkSubpath: Deeplinks.Subpath): DeeplinkData<*>? =
        GeoDeeplinkData.create(deeplink)
}
