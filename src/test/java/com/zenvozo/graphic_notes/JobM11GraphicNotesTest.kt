package com.zenvozo.graphic_notes

import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.MapFragment
import com.zenvozo.carrymap.base.R
import com.zenvozo.carrymap.sdk.internal.GeoPackage
import com.zenvozo.carrymap.sdk.internal.Handles
import com.zenvozo.carrymap.sdk.map.MapCamera
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.cm_basic.CopyFilesManager
import com.zenvozo.cm_objects.ObjectsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

/** M11: freehand, arrow and text notes drawn on the map are saved to the project's notes file, listed by "show all", one is deleted, then the notes layer is deleted from the device. */
@RunWith(RobolectricTestRunner::class)
class JobM11GraphicNotesTest {

    private fun touch(view: View, action: Int, x: Float, y: Float, down: Long) =
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))

    private fun drag(view: View, x: Float, y: Float, dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        touch(view, MotionEvent.ACTION_DOWN, x, y, t)
        for (i in 1..10) { touch(view, MotionEvent.ACTION_MOVE, x + i * dx, y + i * dy, t); AppRun.settle(1) }
        touch(view, MotionEvent.ACTION_UP, x + 10 * dx, y + 10 * dy, t)
        AppRun.settle(1)
    }

    @Test
    fun drawSaveShowDelete() {
        AppRun.launch()
        val gpkg = CopyFilesManager.toCopy!!.defaultGPKG.destFile
        val layers = AppRun.gpkgLayers(File(gpkg, "Points"))
        val map = AppRun.launch(AppRun.mapIntent(layers))
        val controls = (map as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<MapFragment>().single().controls
        val mapView = map.findViewById<MapView>(R.id.frg_map_map_view)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.NEGATIVE).performClick()
        MapCamera(50000.0, MapCamera.ScaleType.GEODESICAL).transform(mapView)
        AppRun.settle()
        // The note bar (cancel, colours, save) shows only while a note is drawn.
        assertEquals(0, map.findViewById<View>(R.id.act_main_graphic_note_frame).height)

        // Note button -> freehand, arrow or text (menu: button, freehand, text, arrow) -> draw -> save.
        fun note(item: Int, draw: () -> Unit) {
            controls.constrainedControls["ADD_GRAPHIC_NOTE"]!!.view!!.performClick()
            ((shadowOf(AppRun.app).latestPopupWindow.contentView as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(item).performClick()
            AppRun.settle()
            draw()
            map.findViewById<View>(R.id.graphic_note_save).performClick()
            AppRun.settle()
        }
        note(1) { drag(mapView, 100f, 300f, 20f, 10f) }
        note(3) { drag(mapView, 100f, 500f, 15f, 0f) }
        note(2) { map.findViewById<GraphicNoteTextParent>(R.id.graphic_note_text_parent).editText!!.setText("Camp") }
        val file = mapView.layers.filterIsInstance<GraphicNoteLayer>().single().file
        fun count(table: String) = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("select count(*) from $table", null).use { it.moveToFirst(); it.getInt(0) } }
        assertEquals(listOf(1, 1, 1), listOf("freehand", "arrow", "text").map { count(it) })

        // Legend: the notes layer's "show all" lists them.
        val list = map.findViewById<RecyclerView>(R.id.frg_legend_lst_layers)
        fun legendAction(title: Int) {
            (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.lst_legend_txt_label).text == map.getString(R.string.graphic_notes_layer_name) }
                .findViewById<View>(R.id.lst_legend_btn_action).performClick()
            val menu = ShadowPopupMenu.getLatestPopupMenu().menu
            val action = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == map.getString(title) }
            menu.performIdentifierAction(action.itemId, 0)
            AppRun.settle()
        }
        legendAction(R.string.graphic_notes_show_all)
        assertEquals(ObjectsActivity::class.java.name, shadowOf(AppRun.app).nextStartedActivity.component!!.className)

        // A long press on the freehand note puts a delete pin on it, leaving no workspace open on the notes file;
        // tapping the pin deletes the note.
        fun workspaces() = synchronized(Handles::class.java) {
            (Handles::class.java.getDeclaredField("table").apply { isAccessible = true }.get(null) as Map<*, *>).keys
                .count { (Handles.get(it as Long) as? GeoPackage)?.file == file } }
        val workspaces = workspaces()
        val t = SystemClock.uptimeMillis()
        touch(mapView, MotionEvent.ACTION_DOWN, 200f, 350f, t)
        AppRun.settle(3)
        touch(mapView, MotionEvent.ACTION_UP, 200f, 350f, t)
        assertEquals(workspaces, workspaces())
        val pin = mapView.mapState!!.mapToDevice(mapView.graphicsManager.getGraphics(2147483636).geometry.getPoint(0))
        val t2 = SystemClock.uptimeMillis()
        touch(mapView, MotionEvent.ACTION_DOWN, pin.x, pin.y, t2)
        touch(mapView, MotionEvent.ACTION_UP, pin.x, pin.y, t2)
        AppRun.settle(3)
        assertEquals(0, count("freehand"))

        // The legend's "Delete from device", confirmed, removes the notes file.
        legendAction(R.string.action_delete_from_device)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        AppRun.settle()
        assertFalse(file.exists())
    }
}
