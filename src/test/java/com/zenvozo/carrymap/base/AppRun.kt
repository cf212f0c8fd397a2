package com.zenvozo.carrymap.base

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zenvozo.carrymap.controls.core.explorer2.item.Item
import com.zenvozo.carrymap.controls.core.explorer2.source.SourceImpl
import com.zenvozo.carrymap.controls.core.keeper.Keeper
import com.zenvozo.carrymap.sdk.internal.MapFile
import com.zenvozo.cm_basic.GpkgSource
import com.zenvozo.cm_map.BasicMainActivity
import com.zenvozo.cm_open.DownloadMapService
import com.zenvozo.cm_types.GpkgItem
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.InputStream
import java.io.Serializable
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Runs the app under Robolectric as the system would: from an intent, following the activities it starts. */
object AppRun {

    val app get() = RuntimeEnvironment.getApplication()

    /** Uncaught exceptions on the app's threads: each ends the app on a device, so settle and waitFor fail the test with it. */
    private val crashes = ConcurrentLinkedQueue<Throwable>()

    init {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
    }

    private fun checkCrashes() = crashes.poll()?.let { throw AssertionError("uncaught on an app thread", it) }

    fun launcher(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /** Starts [intent]'s activity and each activity started after it, until none is started for a while. */
    fun launch(intent: Intent = launcher(), quietRounds: Int = 5): Activity {
        // As the system does: binding the download service creates it and reaches it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, DownloadMapService::class.java),
            ComponentName(app, DownloadMapService::class.java),
            Robolectric.buildService(DownloadMapService::class.java).create().get().onBind(null))
        var current = start(intent)
        var quiet = 0
        while (quiet < quietRounds) {
            settle()
            val next = shadowOf(app).nextStartedActivity
            if (next?.component == null) {
                quiet++
            } else {
                quiet = 0
                current = start(next)
            }
        }
        return current.get()
    }

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): ActivityController<Activity> =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()

    /** Lets background work finish and runs the main looper's due messages, the clock moving on. */
    fun settle(rounds: Int = 10) = repeat(rounds) {
        Thread.sleep(30)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        checkCrashes()
    }

    /** Pulls [swipe] down to refresh, as a finger does: its refresh listener hears of it. */
    fun pullToRefresh(swipe: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /** The layers the library opens for a GeoPackage table (its path under the .gpkg file). */
    fun gpkgLayers(table: File) = GpkgItem.Builder().build(GpkgSource(SourceImpl(table.path, GpkgItem.TYPE)))!!.createLayers()

    /** Taps the item named [name] in the shown library list of [screen], once it is listed. */
    fun tapItem(screen: Activity, name: String, settleRounds: Int = 10) {
        val (list, pos) = waitFor {
            (screen as AppCompatActivity).supportFragmentManager.fragments.firstNotNullOfOrNull { fragment ->
                val list = fragment.view?.findViewById<ExpandableListView>(R.id.frg_explorer_lst_content)?.takeIf { it.isShown }
                list?.let { (0 until it.count).firstOrNull { i -> (it.getItemAtPosition(i) as? Item)?.name?.toString() == name } }?.let { list to it }
            }
        }
        list.performItemClick(null, pos, 0)
        settle(settleRounds)
    }

    /** Writes a map file as the engine stand-in reads it: its metadata and its GeoPackage, by default the bundled one. */
    fun writeMapFile(file: File, meta: JSONObject, data: InputStream = app.resources.openRawResource(R.raw.default_gpkg)) =
        ZipOutputStream(file.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry(MapFile.META))
            zip.write(meta.toString().toByteArray())
            zip.putNextEntry(ZipEntry(MapFile.DATA))
            data.use { it.copyTo(zip) }
        }

    /** The intent by which the library shows layers on the map screen. */
    fun mapIntent(layers: List<*>): Intent = Intent(app, MainActivity::class.java).setAction(BasicMainActivity.KEY_ACTION_ADD_LAYERS)
        .putExtra(BasicMainActivity.KEY_INTENT_LAYERS_KEEPER, Keeper(data = layers) as Serializable)

    /** Runs the main looper until [what] gives a value other than null or false (background work going on meanwhile). */
    fun <T : Any> waitFor(what: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            checkCrashes()
            what()?.takeIf { it != false }?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** The texts shown on the activity's screen and in a dialog over it. */
    fun texts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        (ShadowDialog.getLatestDialog() as Dialog?)?.takeIf { it.isShowing }?.window?.decorView?.let { walk(it) }
        return out
    }

    fun png(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
