/*
 * An end-to-end test that launches the app, finds the what's-new overlay over the library, closes
 * it, and checks that it stays closed on a second launch.
 */
package com.zenvozo.carrymap.base.ui.screen.explorer

import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.FragmentActivity
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.whats_new.view.WhatsNewPager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JobS10WhatsNewTest {

    /** S10: the first start shows the what's-new page over the library; once closed it is not shown again. */
    @Test
    fun firstStartShowsWhatsNewUntilClosed() {
        val library = AppRun.launch() as FragmentActivity
        assertTrue(AppRun.texts(library).toString(), AppRun.texts(library).contains("What is new"))

        // The host must add WhatsNewPager under its class's toString as the tag, or this lookup
        // fails with a null.
        val pages = library.supportFragmentManager.findFragmentByTag(WhatsNewPager::class.java.toString())!!
        val root = pages.requireView() as ViewGroup
        (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        // Lets the close click's hiding and the listener's work run before the texts are read
        // again.
        AppRun.settle()
        assertFalse(AppRun.texts(library).contains("What is new"))

        // The relaunch uses the same application preferences, so the pages marked shown are
        // filtered out.
        val again = AppRun.launch()
        assertFalse(AppRun.texts(again).toString(), AppRun.texts(again).contains("What is new"))
    }
}
