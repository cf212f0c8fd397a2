/*
 * Writes five map files that differ only in their protection block: a password hash, a validTo one
 * day in the past, a fixed device id, a key hash, and the id ADE.getDeviceID returns. It then
 * opens each one from the library and checks what happens. The password map is tried twice. A
 * wrong entry must set the input's error and start nothing, and the right entry must start
 * MainActivity. Each of the three refused maps must show its message in an AlertDialog, which is
 * closed before the next tap.
 */
package com.zenvozo.cm_open

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.MainActivity
import com.zenvozo.carrymap.base.R
import com.zenvozo.carrymap.sdk.internal.MapFile
import com.zenvozo.cm_basic.AppDirectories
import com.zenvozo.whats_new.view.WhatsNewPager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** S7: a password map opens from the library only with its password, a map for this device opens; expired, other-device and key maps without their key are refused. */
@RunWith(RobolectricTestRunner::class)
class JobS7ProtectedMapTest {

    /**
     * The file goes to AppDirectories.local as <name>.cmf2, with the fixed wkid, a metadata Name
     * equal to the name, and the given object as its protection; a repeated name overwrites the
     * same file.
     */
    private fun writeMap(name: String, protection: JSONObject) = AppRun.writeMapFile(File(AppDirectories.local, "$name.cmf2"),
        JSONObject().put("wkid", 4326).put("metadata", JSONObject().put("Name", name)).put("protection", protection))

    @Test
    fun passwordUnlocksOthersRefused() {
        // The first launch is used only to click the last child of its WhatsNewPager fragment's
        // root view; first throws if no such fragment is present.
        val first = AppRun.launch()
        ((first as AppCompatActivity).supportFragmentManager.fragments.first { it is WhatsNewPager }.view as ViewGroup)
            .let { it.getChildAt(it.childCount - 1).performClick() }
        // One day in milliseconds is 24 × 60 × 60 × 1000 = 86,400,000, so Old's validTo is a day
        // before the current clock.
        val day = 86_400_000L
        writeMap("Locked", JSONObject().put("passwordSha256", MapFile.sha256("secret".toByteArray())))
        writeMap("Old", JSONObject().put("validTo", System.currentTimeMillis() - day))
        writeMap("Other", JSONObject().put("deviceIds", JSONArray().put("device-A")))
        writeMap("Keyed", JSONObject().put("keySha256", MapFile.sha256("key".toByteArray())))
        // Mine carries the id this run reports, so it must open, while Other carries a fixed id
        // that must not match it.
        writeMap("Mine", JSONObject().put("deviceIds", JSONArray().put(ADE.getDeviceID())))
        // The library is launched only after all five files exist, so its list can contain them.
        val library = AppRun.launch()

        AppRun.tapItem(library, "Locked.cmf2")
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.inputEditText!!.setText("wrong")
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        AppRun.settle()
        // After the wrong password the same dialog stays up, so its input is read again, and no
        // activity may have been started.
        assertEquals(library.getString(R.string.msg_wrong_password), dialog.inputEditText!!.error.toString())
        assertNull(shadowOf(AppRun.app).nextStartedActivity)
        dialog.inputEditText!!.setText("secret")
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        AppRun.settle()
        // nextStartedActivity removes the intent it returns, so each later null check sees only
        // what its own tap started.
        assertEquals(MainActivity::class.java.name, shadowOf(AppRun.app).nextStartedActivity?.component?.className)

        AppRun.tapItem(library, "Mine.cmf2")
        assertEquals(MainActivity::class.java.name, shadowOf(AppRun.app).nextStartedActivity?.component?.className)

        // Each refused map is paired with the message it must show; Keyed gets the general
        // msg_open_failed because no key is ever supplied.
        for ((map, message) in listOf("Old.cmf2" to R.string.msg_expired_date, "Other.cmf2" to R.string.msg_invalid_device_id,
                "Keyed.cmf2" to R.string.msg_open_failed)) {
            AppRun.tapItem(library, map)
            assertTrue(AppRun.texts(library).contains(library.getString(message)))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The message dialog is closed and the looper settled before the null check, so the
            // next map is tapped with no dialog left open.
            AppRun.settle()
            assertNull(shadowOf(AppRun.app).nextStartedActivity)
        }
    }
}
