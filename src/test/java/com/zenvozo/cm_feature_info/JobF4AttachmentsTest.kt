package com.zenvozo.cm_feature_info

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.carrymap.base.AppRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.zenvozo.cmstandard_feature_info.FeatureMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.io.File

/** F4: a picked file is attached to a feature, shared and deleted; a camera photo is attached and deleted in the image gallery; a recording is added and played. */
@RunWith(RobolectricTestRunner::class)
class JobF4AttachmentsTest {

    /** The item with this label in the dialog of menu items. */
    private fun choose(label: String) {
        val dialog = ShadowDialog.getLatestDialog() as Dialog
        fun find(v: View): View? = if (v is TextView && v.text.toString() == label) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        (find(dialog.window!!.decorView)!!.parent as View).performClick()
        AppRun.settle()
    }

    /** Taps the first attachment and picks the action with this label. */
    private fun attachmentAction(activity: Activity, label: String) {
        activity.findViewById<RecyclerView>(R.id.callout_object_attachments).getChildAt(0).performClick()
        AppRun.settle()
        val actions = ShadowDialog.getLatestDialog() as MaterialDialog
        actions.onItemSelected(actions, View(activity), actions.items!!.map { it.toString() }.indexOf(label), label, false)
        AppRun.settle()
    }

    @Test
    fun attachShareDelete() {
        val map = FeatureMap.open()
        FeatureMap.tap(map)
        FeatureMap.menu(map, map.getString(R.string.callout_menu_add_attach)).performClick()
        AppRun.settle()
        choose(map.getString(R.string.callout_menu_attach_file))

        // The file picker (another app) returns a text file.
        val pick = shadowOf(map).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val file = File(map.cacheDir, "notes.txt").apply { writeText("water at 12 m") }
        shadowOf(map).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        AppRun.settle()
        assertEquals(1, map.findViewById<RecyclerView>(R.id.callout_object_attachments).adapter!!.itemCount)

        // Share: the chooser gets the attached copy.
        attachmentAction(map, map.getString(R.string.action_share))
        val chooser = shadowOf(map).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)

        // Delete: the strip is empty again, also when the panel is opened anew.
        attachmentAction(map, map.getString(R.string.action_delete))
        FeatureMap.tap(map)
        assertEquals(0, map.findViewById<RecyclerView>(R.id.callout_object_attachments).adapter!!.itemCount)

        // Camera: the camera app writes its photo to the file offered.
        shadowOf(AppRun.app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(map.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        FeatureMap.menu(map, map.getString(R.string.callout_menu_add_attach)).performClick()
        AppRun.settle()
        choose(map.getString(R.string.callout_menu_attach_camera))
        val shot = shadowOf(map).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        val output = shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!.removePrefix("/external_files/")
        File(map.getExternalFilesDir(null), output).outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(map).receiveResult(shot.intent, Activity.RESULT_OK, null)
        AppRun.settle()
        assertEquals(1, map.findViewById<RecyclerView>(R.id.callout_object_attachments).adapter!!.itemCount)

        // The photo opens in the image gallery; deleted there, it is gone from the feature.
        map.findViewById<RecyclerView>(R.id.callout_object_attachments).getChildAt(0).performClick()
        AppRun.settle()
        val open = shadowOf(map).nextStartedActivityForResult
        val gallery = AppRun.start(open.intent).get()
        val toolbar = gallery.findViewById<Toolbar>(R.id.gallery_toolbar)
        val delete = (0 until toolbar.menu.size()).map { toolbar.menu.getItem(it) }.first { it.title == map.getString(R.string.menu_btn_delete) }
        shadowOf(gallery).clickMenuItem(delete.itemId)
        shadowOf(map).receiveResult(open.intent, shadowOf(gallery).resultCode, shadowOf(gallery).resultIntent)
        AppRun.settle()
        FeatureMap.tap(map)
        assertEquals(0, map.findViewById<RecyclerView>(R.id.callout_object_attachments).adapter!!.itemCount)

        // Microphone: the recorder dialog records (the device writes the sound) and adds it; it opens in the player.
        shadowOf(AppRun.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        FeatureMap.menu(map, map.getString(R.string.callout_menu_add_attach)).performClick()
        AppRun.settle()
        choose(map.getString(R.string.callout_menu_attach_audio))
        val recorder = ShadowDialog.getLatestDialog() as Dialog
        val sound = File(map.cacheDir, "audio/Audio_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".m4a")
        recorder.findViewById<View>(R.id.audio_mic).performClick()
        sound.writeBytes(ByteArray(4096))
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        recorder.findViewById<View>(R.id.audio_mic).performClick()
        recorder.findViewById<View>(R.id.action_tv).performClick()
        AppRun.settle()
        assertEquals(1, map.findViewById<RecyclerView>(R.id.callout_object_attachments).adapter!!.itemCount)
        attachmentAction(map, map.getString(R.string.menu_btn_open))
        assertTrue(AppRun.texts(map).containsAll(listOf(map.getString(R.string.audio_play_title), "00:03")))
    }
}
