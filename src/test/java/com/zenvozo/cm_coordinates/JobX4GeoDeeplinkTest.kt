/*
 * Resolves a browsable geo link through the package manager, launches the screen it reaches, and
 * checks whether the point is passed on as GeoDeeplinkData or dropped when it can't be read.
 */
package com.zenvozo.cm_coordinates

import android.content.Intent
import android.net.Uri
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.R
import com.zenvozo.carrymap.base.ui.screen.explorer.OpenActivity
import com.zenvozo.carrymap.base.ui.screen.splash.SplashActivity
import com.zenvozo.cm_basic.CMBasic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** X4: a geo link opened in a browser starts the launcher, which hands the point on to the library and the map; a link whose point can't be read starts the app plainly. */
@RunWith(RobolectricTestRunner::class)
class JobX4GeoDeeplinkTest {

    @Test
    fun geoLinkCarriesThePoint() {
        val app = AppRun.app
        val link = Uri.parse(app.getString(R.string.brand_deeplink_base) + "/geo?x=37.61&y=55.75")
        val intent = Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolving through the package manager checks the manifest's VIEW/BROWSABLE filter, which
        // must route the link to SplashActivity.
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        assertEquals(SplashActivity::class.java.name, target)

        // Launching with the explicit class is expected to end on OpenActivity, with the query's x
        // and y carried as the point.
        val screen = AppRun.launch(intent.setClassName(app, target))
        assertEquals(OpenActivity::class.java, screen.javaClass)
        val data = screen.intent.getSerializableExtra(CMBasic.KEY_INTENT_DEEPLINK_DATA) as GeoDeeplinkData
        assertEquals(37.61, data.point.x, 1e-9)
        assertEquals(55.75, data.point.y, 1e-9)

        // Here x is not a number, so no point is read. The app still opens OpenActivity, but
        // without the deeplink extra.
        val unread = Uri.parse(app.getString(R.string.brand_deeplink_base) + "/geo?x=abc&y=95")
        val plain = AppRun.launch(Intent(Intent.ACTION_VIEW, unread).setClassName(app, target))
        assertEquals(OpenActivity::class.java, plain.javaClass)
        assertNull(plain.intent.getSerializableExtra(CMBasic.KEY_INTENT_DEEPLINK_DATA))
    }
}
