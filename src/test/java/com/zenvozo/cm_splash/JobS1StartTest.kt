/*
 * Launches the app once and checks that the screen it lands on is OpenActivity, that default.gpkg
 * in AppDirectories.local is not empty, and that the My maps and My data tab labels are among its
 * texts.
 */
package com.zenvozo.cm_splash

import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.R
import com.zenvozo.carrymap.base.ui.screen.explorer.OpenActivity
import com.zenvozo.cm_basic.AppDirectories
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JobS1StartTest {

    /** S1: the launcher's splash copies the bundled GeoPackage on a first run, then opens the library with its tabs. */
    @Test
    fun firstRunCopiesTheBundledDataThenShowsTheLibrary() {
        val screen = AppRun.launch()

        assertEquals(OpenActivity::class.java, screen.javaClass)
        // length() is 0 for a missing file, so this fails both when the copy did not happen and
        // when it wrote nothing.
        assertTrue(File(AppDirectories.local, "default.gpkg").length() > 0)
        val texts = AppRun.texts(screen)
        assertTrue(texts.toString(), texts.contains(screen.getString(R.string.act_library_tab_my_maps)))
        assertTrue(texts.toString(), texts.contains(screen.getString(R.string.act_library_tab_my_data)))
    }
}
