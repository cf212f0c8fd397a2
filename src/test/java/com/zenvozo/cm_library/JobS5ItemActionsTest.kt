/*
 * Covers the row action menu of the library: a map file is deleted and an autosaved project
 * renamed. project() saves an empty autosaved project through ProjectManager, waits for the save
 * callback, then splices one layer element into the saved XML. choose() finds a row by name prefix
 * in the resumed catalog list, opens its action popup and fires the item whose title starts with
 * the given action. The test checks files on disk and the visible texts after each action.
 */
package com.zenvozo.cm_library

import android.app.AlertDialog
import android.database.sqlite.SQLiteDatabase
import android.widget.ExpandableListView
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.ade.core.message.Message
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.controls.core.explorer2.item.Item
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.map.MapState
import com.zenvozo.carrymap.sdk.map.layer.MapLayer
import com.zenvozo.cm_basic.AppDirectories
import com.zenvozo.cm_basic.IMapViewRepository
import com.zenvozo.cm_catalog.CatalogFragment
import com.zenvozo.cm_project_session.ProjectManager
import com.zenvozo.cm_project_session.SaveListener
import com.zenvozo.cmprj.ProjectSource
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.util.LinkedList

@RunWith(RobolectricTestRunner::class)
class JobS5ItemActionsTest {

    /** An autosaved project with one layer, as the map screen leaves it. */
    private fun project(name: String): File {
        val project = ProjectManager.createAutosaved(name)
        var saved: ProjectSource? = null
        // The save reports through callbacks; onSaved records the source, and onFailed raises an
        // AssertionError carrying the failure message.
        project.save(object : SaveListener {
            override fun onSaving(source: ProjectSource) {}
            override fun onSaved(source: ProjectSource) { saved = source }
            override fun onFailed(message: Message) { throw AssertionError(message.toString()) }
        }, object : IMapViewRepository {
            override val spatialReference: SpatialReference get() = error("not drawn")
            override val layers = LinkedList<MapLayer>()
            override val mapState: MapState get() = error("not drawn")
            override val isDrawLayers = false
        })
        // Polls up to 100 times at 50 ms, about five seconds, idling the main looper each time so
        // callbacks posted there can run.
        for (i in 0 until 100) { if (saved != null) break; Thread.sleep(50); ShadowLooper.idleMainLooper() }
        // The saved project file is found through the source's pointer.
        val file = File(project.source.pointer)
        val layer = """<Layer uid="l1" isVisible="true" name="roads" src="${File(AppDirectories.local, "default.gpkg")}" type="FEATURE"/>"""
        // Handles both forms of the layers element: a self-closing "<Layers/>" becomes
        // "<Layers><Layer .../></Layers>", while an opening tag such as "<Layers count=...>" keeps
        // its attributes and gets the layer appended right after it.
        file.writeText(file.readText().replace(Regex("<Layers\\s*/>|<Layers([^>]*)>")) {
            if (it.value.endsWith("/>")) "<Layers>$layer</Layers>" else it.value + layer })
        return file
    }

    private fun choose(library: FragmentActivity, name: String, action: String) {
        val list = library.supportFragmentManager.fragments.filterIsInstance<CatalogFragment>().first { it.isResumed }.contentListView!!
        val names = (0 until list.count).map { (list.getItemAtPosition(it) as? Item)?.name?.toString() }
        // Rows are matched by prefix because the autosaved project's name carries more after
        // "Trip_"; a miss fails with the list of names seen.
        val flat = names.indexOfFirst { it?.startsWith(name) == true }.takeIf { it >= 0 } ?: error("$names")
        // Views exist only for visible rows, so the index is offset by the first visible position.
        val row = list.getChildAt(flat - list.firstVisiblePosition)
        row.findViewById<android.view.View>(R.id.lst_explorer_item_img_action).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.firstOrNull { it.title.toString().startsWith(action) }
            ?: error((0 until popup.menu.size()).map { popup.menu.getItem(it).title }.toString())
        // Invokes the popup's listener directly with the chosen item, the same handler a tap would
        // reach.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        AppRun.settle()
    }

    /** S5: deleting a map from its row's menu removes the file and the row; renaming a project moves it to My projects. */
    @Test
    fun deleteMapAndRenameProject() {
        AppRun.launch()
        val map = File(AppDirectories.local, "Relief.mbtiles")
        SQLiteDatabase.openOrCreateDatabase(map, null).use { it.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)") }
        val prj = project("Trip")
        // The library is launched again after the map and project exist, so its lists include
        // them.
        val library = AppRun.launch() as FragmentActivity

        choose(library, "Relief.mbtiles", "Delete")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppRun.settle()
        assertFalse(map.exists())
        assertFalse(AppRun.texts(library).toString(), AppRun.texts(library).contains("Relief.mbtiles"))

        assertTrue(prj.readText(), prj.isFile)
        // The autosaved project's row starts with "Trip_".
        choose(library, "Trip_", "Rename project")
        val rename = ShadowDialog.getLatestDialog() as MaterialDialog
        rename.inputEditText!!.setText("Trip two")
        rename.getActionButton(DialogAction.POSITIVE).performClick()
        AppRun.settle()
        // Renaming moves the project: the old file is gone and a folder and .prj named after the
        // new name appear under My projects.
        assertFalse(prj.exists())
        assertTrue(File(AppDirectories.myProjects, "Trip two/Trip two.prj").isFile)
        assertTrue(AppRun.texts(library).toString(), AppRun.texts(library).contains("Trip two"))
    }
}
