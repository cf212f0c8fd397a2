package com.zenvozo.cmstandard_settings

import android.app.Activity
import androidx.preference.Preference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** S12: choosing feet saves FEET; the coordinate-system chooser saves the wkid and the summary shows it. */
@RunWith(RobolectricTestRunner::class)
class JobS12SettingsTest {
    @Test
    fun feetAndCoordinateSystemAreSaved() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val settings = activity.supportFragmentManager.fragments.filterIsInstance<BasicFragment>().first()
        settings.findPreference<Preference>(activity.getString(R.string.settings_measure_units_feet_key))!!.performClick()
        assertEquals(MeasureUnits.FEET, SettingsManager(activity).measureUnits)

        val system = settings.findPreference<Preference>(activity.getString(R.string.settings_system_coordinate_key))!!
        system.performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        val chooser = Robolectric.buildActivity(SettingsActivity::class.java, started.intent).setup().get()
        val screen = chooser.supportFragmentManager.fragments.filterIsInstance<SystemCoordinateFragment>().first().preferenceScreen
        (0 until screen.preferenceCount).map { screen.getPreference(it) }
            .first { it.title == "WGS 84 / PSEUDO-MERCATOR" }.performClick()
        assertEquals(3857, SettingsManager(activity).mainWkid)
        assertTrue(chooser.isFinishing)

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals("WGS 84 / PSEUDO-MERCATOR", system.summary)
    }
}
