/*
 * Picks a GPX file through the attach button on My maps, returned as a file URI from a temporary
 * folder, answers any confirmation dialogs, and checks that the file is copied into
 * AppDirectories.local and that the pager switches to My data with a row starting with "walk".
 */
package com.zenvozo.cm_library

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.cm_basic.AppDirectories
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JobS4ImportFromLibraryTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** S4: the attach button on My maps picks a GPX file, copies it into the library and switches to My data. */
    @Test
    fun attachPicksGpxAndShowsItInMyData() {
        val gpx = tmp.newFile("walk.gpx")
        // A single waypoint is enough for a readable GPX file.
        gpx.writeText("""<gpx version="1.1" creator="t"><wpt lat="55.7" lon="37.6"><name>Camp</name></wpt></gpx>""")
        val library = AppRun.launch() as LibraryActivity

        library.fragment.requireView().findViewById<View>(R.id.frg_explorer_add_data).performClick()
        val picker = shadowOf(library).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(library).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(gpx)))
        // Up to three dialogs may appear; each pass settles first, then presses the positive
        // button only on a dialog still showing, so a dismissed one is not pressed again.
        repeat(3) {
            AppRun.settle()
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
                ?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
        }
        AppRun.settle()

        assertTrue(File(AppDirectories.local, "walk.gpx").isFile)
        // Page 1 of the pager is My data.
        assertEquals(1, library.findViewById<ViewPager>(R.id.container).currentItem)
        val texts = AppRun.texts(library)
        assertTrue(texts.toString(), texts.any { it.startsWith("walk") })
    }
}
