package com.zenvozo.carrymap.gps.badelf

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import com.zenvozo.carrymap.gps.LocationResult
import com.zenvozo.carrymap.gps.Settings
import com.zenvozo.carrymap.gps.SimpleLocationListener
import com.zenvozo.carrymap.gps.creators.CreatorsFactory
import com.zenvozo.carrymap.gps.provider.BadElfLocationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.util.UUID

/** L5: a paired Bad Elf receiver's NMEA over Bluetooth RFCOMM becomes the provider's location. */
@RunWith(RobolectricTestRunner::class)
class JobL5BadElfTest {

    @Test
    fun nmeaFromPairedBadElfGivesLocation() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val receiver = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(receiver).setName("Bad Elf GPS Pro+")
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(receiver))
        // Robolectric hands out one RFCOMM socket; what is written to its feeder is what the receiver sends.
        val feeder = shadowOf(receiver.createRfcommSocketToServiceRecord(UUID.randomUUID())).inputStreamFeeder

        // As the map's LocationManager builds its providers.
        val device = BadElfDevice.getBadElfDevice(context)
        assertNotNull(device)
        val provider = CreatorsFactory.allCreators()
            .mapNotNull { it.build(context, Settings(), device) }
            .filterIsInstance<BadElfLocationProvider>().single()
        var result: LocationResult? = null
        provider.addListener(object : SimpleLocationListener() {
            override fun onLocationChanged(locationResult: LocationResult) {
                result = locationResult
            }
        })

        waitFor { shadowOf(Looper.getMainLooper()).idle(); provider.isGpsAvailable }
        provider.startTrack()
        feeder.write("\$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n".toByteArray())
        feeder.flush()
        // Starting the track reports the cached position first (0, 0 until a sentence arrives).
        waitFor { shadowOf(Looper.getMainLooper()).idle(); result?.location?.latitude?.let { it != 0.0 } == true }

        assertEquals(48.1173, result!!.location.latitude, 1e-3)
        assertEquals(11.5167, result!!.location.longitude, 1e-3)

        // A receiver sending geographic position (GLL) sentences moves the location too.
        feeder.write("\$GPGLL,4916.45,N,12311.12,W,225444,A,*1D\r\n".toByteArray())
        feeder.flush()
        waitFor { shadowOf(Looper.getMainLooper()).idle(); result!!.location.latitude > 49 }
        assertEquals(-123.1853, result!!.location.longitude, 1e-3)
        // Garmin's altitude sentence gives the altitude.
        assertEquals(246f, Parser().parse("\$PGRMZ,246,f,3*1B").altitude)
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
