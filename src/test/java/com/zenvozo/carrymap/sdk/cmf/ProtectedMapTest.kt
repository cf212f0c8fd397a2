/*
 * Checks how password, device and date rules in a map file's JSON gate access. Each case builds a
 * small map file around an empty GeoPackage with a chosen "protection" object. It then opens the
 * file through CMFile and CMMapLayer, using a stub storage whose cached key carries the password
 * and device id the test sets. The first test expects a wrong password to leave the file locked
 * and the layer unloadable, then expects the right key to unlock both. The second test sets one
 * rule per case and checks which refusal reason comes back.
 */
package com.zenvozo.carrymap.sdk.cmf

import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.sdk.geodatabase.GPKGWorkspace
import com.zenvozo.carrymap.sdk.internal.MapFile
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** A protected map file opens only with its password, on its device, within its dates (job S7's engine rule). */
@RunWith(RobolectricTestRunner::class)
class ProtectedMapTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The password and device id are mutable, and getCachedKey builds a new SUCCESS key from their
     * current values on every call, so a test can change the password after the file is opened.
     */
    private class Storage(var password: String?, var deviceId: String?) : ProtectionStorage() {
        override fun getCachedKey(file: File): ProtectionKey = ProtectionKey.SUCCESS(deviceId, password, null)
    }

    /**
     * Every call uses fresh temporary folders, so cases never share a file. The GeoPackage is
     * created and disposed before its bytes are streamed into the map file.
     */
    private fun mapFile(protection: JSONObject): File {
        val data = tmp.newFolder().resolve("data.gpkg")
        GPKGWorkspace(data, false, false, false).dispose()
        val meta = JSONObject().put("wkid", 4326).put("metadata", JSONObject().put("Name", "Forest"))
            .put("protection", protection)
        val file = File(tmp.newFolder(), "map.cmf2")
        AppRun.writeMapFile(file, meta, data.inputStream())
        return file
    }

    @Test
    fun wrongPasswordIsRefusedAndTheRightOneUnlocks() {
        // Only the SHA-256 of the password bytes is stored, so the key's plain "secret" has to
        // hash to this value.
        val file = mapFile(JSONObject().put("passwordSha256", MapFile.sha256("secret".toByteArray())))
        val storage = Storage("wrong", null)
        val cmf = CMFile(file, storage)
        assertEquals(CMFile.OpenState.LIMITED_ACCESS, cmf.openState)
        assertEquals(AccessException.Reason.INVALID_PASSWORD, cmf.reason)
        assertTrue(cmf.isProtectedByPassword)
        // While the file is locked, reading its map throws instead of returning a partial map.
        assertThrows(AccessException::class.java) { cmf.map }
        assertFalse(CMMapLayer(file.path, storage, false).load())

        // Changing the field alters the key that the next getCachedKey returns, so unlock receives
        // the right password.
        storage.password = "secret"
        assertTrue(cmf.unlock(storage.getCachedKey(file)))
        assertEquals("Forest", cmf.map.name)
        val layer = CMMapLayer(file.path, storage, false)
        assertTrue(layer.load())
        assertEquals("Forest", layer.name)
    }

    @Test
    fun otherDeviceAndDatesOutsideTheValidityAreRefused() {
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        // Each entry sets exactly one rule. The device list holds only device-A while the storage
        // reports device-B, validTo falls a day behind now, and validFrom falls a day ahead.
        val cases = mapOf(
            JSONObject().put("deviceIds", JSONArray().put("device-A")) to AccessException.Reason.INVALID_DEVICE_ID,
            JSONObject().put("validTo", now - day) to AccessException.Reason.EXPIRED_DATE,
            JSONObject().put("validFrom", now + day) to AccessException.Reason.START_DATE,
        )
        for ((protection, reason) in cases) {
            val cmf = CMFile(mapFile(protection), Storage(null, "device-B"))
            assertEquals(reason, cmf.reason)
            assertThrows(AccessException::class.java) { cmf.map }
        }
    }
}
