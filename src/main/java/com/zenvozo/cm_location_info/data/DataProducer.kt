/*
 * Defines the sealed family of producers that turn a location, an optional target point and an
 * optional track task into a LocationInfo. MainDataProducer, held in a replaceable companion
 * field, computes the values itself. ServiceDataProducer instead caches whatever LocationInfo
 * arrives over a local broadcast and returns it unchanged. That cache fills only between
 * registerReceiver and unregisterReceiver, which take the same Context-backed
 * LocalBroadcastManager.
 */
package com.zenvozo.cm_location_info.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.zenvozo.carrymap.sdk.TrackLocationTask
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.cm_location_info.model.GeometryInfoResources
import com.zenvozo.cm_settings.ISettingsManager

sealed class DataProducer {

    companion object{
        /**
         * Mutable shared default producer that any caller may swap for another MainDataProducer.
         */
        var main : MainDataProducer = MainDataProducer()
    }

    /**
     * Both fields are nullable, and MainDataProducer returns an empty LocationInfo when either is
     * missing.
     */
    class Repository(var resources: GeometryInfoResources? = null, var settings: ISettingsManager? = null)

    abstract fun getData(
        location: Location?,
        target: GeoPoint?,
        trackTask: TrackLocationTask?,
        repo: Repository
    ): LocationInfo

    class ServiceDataProducer : DataProducer() {

        companion object {
            val TAG = ServiceDataProducer::class.java.name
            val NOTIFICATION_GEOMETRY_INFO = "$TAG.notification_geometry_info"
            val INFO_EXTRA_KEY = "$TAG.info_extra_key"

            val ACTION_SEND_GEOMETRY_INFO_BROADCAST =
                "$TAG.action_send_geometry_info_broadcast"
        }

        /**
         * Latest received info, which stays empty until the first broadcast arrives.
         */
        private var data: LocationInfo = LocationInfo()

        private val receiver = object : BroadcastReceiver() {
            // A broadcast without a LocationInfo extra under INFO_EXTRA_KEY leaves the cached data
            // unchanged.
            override fun onReceive(context: Context?, intent: Intent?) {

                (intent?.getSerializableExtra(INFO_EXTRA_KEY) as? LocationInfo)?.let {
                    data = it
                }
            }
        }

        fun registerReceiver(context: Context) {
            IntentFilter().apply {
                addAction(NOTIFICATION_GEOMETRY_INFO)


                LocalBroadcastManager.getInstance(context).registerReceiver(receiver, this)

                // The request goes out as a global broadcast, not through LocalBroadcastManager,
                // right after the local receiver is registered, so a reply on
                // NOTIFICATION_GEOMETRY_INFO can be caught.
                context.sendBroadcast(Intent(ACTION_SEND_GEOMETRY_INFO_BROADCAST))
            }
        }

        fun unregisterReceiver(context: Context) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        }

        /**
         * Ignores every argument and returns the last received info.
         */
        override fun getData(
            location: Location?,
            target: GeoPoint?,
            trackTask: TrackLocationTask?,
            repo: Repository
        ): LocationInfo {
            return data
        }

    }

}
