package com.zenvozo.cm_library

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.MainActivity
import com.zenvozo.carrymap.base.R
import com.zenvozo.cm_basic.AppDirectories
import com.zenvozo.whats_new.view.WhatsNewPager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** S6: a map tapped in My maps opens on the map screen; the next start offers to open it again. */
@RunWith(RobolectricTestRunner::class)
class JobS6OpenMapTest {

    private fun writeMap(name: String) =
        AppRun.writeMapFile(File(AppDirectories.local, "$name.cmf2"), JSONObject().put("wkid", 4326).put("metadata", JSONObject().put("Name", name)))

    private fun openedMap() = shadowOf(AppRun.app).nextStartedActivity.also {
        assertEquals(MainActivity::class.java.name, it.component!!.className)
    }

    @Test
    fun opensMapThenOffersTheLastOne() {
        val first = AppRun.launch()
        // The what's-new pages are closed (their close button is the pager's last child).
        ((first as AppCompatActivity).supportFragmentManager.fragments.first { it is WhatsNewPager }.view as ViewGroup)
            .let { it.getChildAt(it.childCount - 1).performClick() }
        writeMap("Forest")
        AppRun.tapItem(AppRun.launch(), "Forest.cmf2")
        val map = AppRun.start(openedMap())
        AppRun.settle()
        // The user leaves the map; the next start asks to open it again.
        map.pause().stop()
        val library = AppRun.launch()
        assertTrue(AppRun.texts(library).toString(), AppRun.texts(library).contains(library.getString(R.string.header_open_last_project, "Forest.cmf2")))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.settle()
        openedMap()
    }
}
