/*
 * An end-to-end test that taps two items of the library's navigation menu and reads the intent
 * each one starts from Robolectric's record of started activities, comparing it with the brand's
 * URL strings.
 */
package com.zenvozo.carrymap.base.ui.screen.explorer

import android.content.Intent
import com.google.android.material.navigation.NavigationView
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** S11: "My orders" and the brand's sub-link in the library's menu open the brand's orders page and website in a browser. */
@RunWith(RobolectricTestRunner::class)
class JobS11WebLinksTest {
    @Test
    fun myOrdersOpensTheOrdersPage() {
        val library = AppRun.launch()
        val menu = library.findViewById<NavigationView>(R.id.act_library_nav_view)!!.menu
        // performIdentifierAction runs the item's action as a tap on it would.
        menu.performIdentifierAction(R.id.act_library_my_orders, 0)
        AppRun.settle()
        // AppRun.launch has already taken the activities started during launch, so the next one
        // recorded is the one from this tap.
        val web = shadowOf(AppRun.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals(library.getString(R.string.brand_my_orders_url), web.dataString)

        // The sub-link is checked to be visible first, since performIdentifierAction does not
        // check visibility.
        assertTrue(menu.findItem(R.id.act_library_sublink).isVisible)
        menu.performIdentifierAction(R.id.act_library_sublink, 0)
        AppRun.settle()
        // Each nextStartedActivity call takes the next recorded start, here the one from the
        // sub-link tap.
        assertEquals(library.getString(R.string.brand_website_url), shadowOf(AppRun.app).nextStartedActivity.dataString)
    }
}
