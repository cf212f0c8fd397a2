package com.zenvozo.cm_about_app

import android.widget.TextView
import com.zenvozo.cm_basic.TestApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** S13: the About screen shows the app's version. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class JobS13AboutAppTest {
    @Test
    fun showsVersion() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("Version 1.0 (1)", activity.findViewById<TextView>(R.id.act_about_summary).text.toString())
    }
}
