package com.zenvozo.cm_wear_service

import android.content.Intent
import android.net.Uri
import com.google.android.gms.wearable.MessageClient
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.cm_wear_shared.SharedState
import com.zenvozo.cm_wear_shared.WearRequest
import com.zenvozo.cmstandard_settings.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.ObjectInputStream

/** L6: the watch's settings request reaches the wear service through its manifest entry and is answered with the state. */
@RunWith(RobolectricTestRunner::class)
class JobL6WearCommandsTest {

    @Test
    fun watchAsksSettings() {
        val app = AppRun.app
        // As the settings screen's polygon-track switch stores it.
        SettingsManager(app).setCreatingPolygonByTrack(true)
        val path = WearRequest.ASK_SETTINGS.getPath()
        val delivery = Intent(MessageClient.ACTION_MESSAGE_RECEIVED, Uri.parse("wear://watch$path"))
        assertEquals(WearCommandListener::class.java.name, app.packageManager.resolveService(delivery, 0)!!.serviceInfo.name)

        val service = Robolectric.buildService(WearCommandListener::class.java).create().get()
        val answer = service.onRequest("watch", path, ByteArray(0))!!.result
        // No location task runs: the state has no GPS info, the polygon track on, track and target inactive.
        assertEquals(SharedState(null, true), ObjectInputStream(answer.inputStream()).readObject())
    }
}
