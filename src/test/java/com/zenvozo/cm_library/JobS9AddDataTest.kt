package com.zenvozo.cm_library

import android.app.Activity
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.tabs.TabLayout
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.MainActivity
import com.zenvozo.carrymap.base.R
import com.zenvozo.cm_basic.AppDirectories
import com.zenvozo.cm_map.BasicMainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** S9: on the open map, "add layer" shows the add-data library; a GeoPackage layer tapped there is added to the map. */
@RunWith(RobolectricTestRunner::class)
class JobS9AddDataTest {

    /** The add-data library of an open map, on its My data tab. */
    private fun myData(): Activity {
        AppRun.launch()
        AppRun.writeMapFile(File(AppDirectories.local, "Forest.cmf2"), JSONObject().put("wkid", 4326).put("metadata", JSONObject().put("Name", "Forest")))
        AppRun.tapItem(AppRun.launch(), "Forest.cmf2")
        val map = AppRun.start(shadowOf(AppRun.app).nextStartedActivity).get()
        AppRun.settle()
        map.findViewById<android.view.View>(R.id.frg_legend_add_layer)!!.performClick()
        val addIntent = shadowOf(AppRun.app).nextStartedActivity
        assertEquals(AddActivity::class.java.name, addIntent.component!!.className)
        val add = AppRun.start(addIntent).get()
        AppRun.settle()
        // The My data tab (after Gallery and My maps) lists the bundled GeoPackage's layers.
        add.findViewById<TabLayout>(R.id.tabs)!!.getTabAt(2)!!.select()
        AppRun.settle()
        return add
    }

    @Test
    fun addsGpkgLayerToTheMap() {
        AppRun.tapItem(myData(), "Points")
        val back = shadowOf(AppRun.app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        assertTrue(back.getBooleanExtra(BasicMainActivity.KEY_INTENT_IS_FROM_ADD_MODE, false))
    }

    @Test
    fun opensCheckedLayersAndHidesTheSpinner() {
        val add = myData()
        // Select mode, "Points" checked, then Open.
        shadowOf(add).clickMenuItem(R.id.menu_btn_select)
        AppRun.tapItem(add, "Points")
        shadowOf(add).clickMenuItem(R.id.menu_btn_open)
        AppRun.settle()
        assertEquals(MainActivity::class.java.name, shadowOf(AppRun.app).nextStartedActivity.component!!.className)
        // No progress spinner ("Opening") is left on screen.
        assertEquals(listOf<String>(), ShadowDialog.getShownDialogs().filter { it.isShowing && (it as? MaterialDialog)?.progressBar != null }
            .map { (it as MaterialDialog).titleView.text.toString() })
    }
}
