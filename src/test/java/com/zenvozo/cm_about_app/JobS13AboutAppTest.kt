/*
 * Opens the About screen and checks the version line it shows.
 */
package com.zenvozo.cm_about_app

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** S13: the About screen shows the app's version. */
@RunWith(RobolectricTestRunner::class)
class JobS13AboutAppTest {
    @Test
    fun showsVersion() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("Version 1.0 (1)", activity.findViewById<TextView>(R.id.act_about_summary).text.toString())
    }
}
