/*
 * Records a location track. Each update appends a point to a polyline on a serial background
 * thread, saves it through GeometryStorage under trackId, and reports a generalized copy as
 * graphic 2. Storage is created lazily on the first update, which loads any stored track line for
 * trackId. dispose resets geometry and storage on the same thread, so the next update reloads
 * them. Every update ends in exactly one completion call.
 */
package com.zenvozo.carrymap.sdk

import android.location.Location
import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.GeometryStorage
import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.StorageInput
import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.StorageOutput
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.map.manager.graphics.Graphics
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.threading.SerialBackgroundThread

open class TrackLocationTask(
    val trackId: String,
    val geometryType: Geometry.Type = Geometry.Type.POLYLINE,
    val storageInput: StorageInput)
    : LocationTask() {
    companion object {
        const val GRAPHICS_ID = 2
        val TAG: String = TrackLocationTask::class.java.name
    }

    override var notificationPart: NotificationPart? = null
    override var priority: Priority = Priority.MAJOR
    @Volatile
    var geometry: Geometry
        private set
    @Volatile
    var storage: GeometryStorage?
        private set
    private val serialThread = SerialBackgroundThread()
    init{
        geometry = Geometry(Geometry.Type.POLYLINE, true, false, SpatialReference.wgs84())
        storage = null
    }

    private var _taskId = this::class.java.name
    override var taskId: String
        get() = _taskId
        set(value) {
            _taskId = value
        }

    override fun updateLocation(
        location: Location,
        previous: Location?,
        completion: (TaskResult)->Unit,
    ) {
        // Set only if adding the point and generalizing both succeed. If setup throws, it stays
        // null and SKIP is reported. If only saving fails, ADD_GRAPHIC is still reported.
        var graphics: Geometry? = null
        serialThread.post {
            try {
                if(storage == null) {
                    setup()
                }
                // The point takes the geometry's own spatial reference, which is WGS84 unless a
                // loaded track line has another.
                geometry.addPoint(GeoPoint(location, geometry.spatialReference))
                graphics = getGraphicsGeometry()
                // The geometry is always a polyline, while geometryType is passed only to storage
                // and generalization.
                storage?.putTrackLine(trackId, geometry, geometryType)
            } catch (ex: Exception) {
                SDK.logException(ex)
            } finally {
                if(graphics != null) {
                    completion(
                        TaskResult.ADD_GRAPHIC(GRAPHICS_ID, graphics!!) { it.trackManager.symbol }
                    )
                }
                else {
                    completion(TaskResult.SKIP())
                }
            }
        }
    }

    /**
     * Called from the caller's thread, so it reads whatever geometry the volatile field currently
     * holds.
     */
    override fun getGraphic(mapView: MapView)
            = Graphics(GRAPHICS_ID, getGraphicsGeometry(), mapView.trackManager.symbol)

    private fun setup() {
        storage = GeometryStorage(storageInput, SDK.getContext())
        val temp = storage?.getStorageOutput(trackId)?.trackLine
        if(temp != null) {
            temp.open()
            geometry = temp
        } else {
            geometry = Geometry(Geometry.Type.POLYLINE, true, false, SpatialReference.wgs84())
        }
    }

    override fun dispose() {
        // Posting the reset orders it after updates already queued, so none of them writes into a
        // cleared track.
        serialThread.post {
            geometry = Geometry(Geometry.Type.POLYLINE, true, false, SpatialReference.wgs84())
            storage = null
        }
    }

    /**
     * Falls back to an empty WGS84 polyline when generalization returns null, so graphics always
     * receive a geometry.
     */
    private fun getGraphicsGeometry(): Geometry
        = StorageOutput.Companion.getGeneralizedGeometry(
            geometry,
            geometryType,
            GeometryStorage.Companion.generalizedEpsilon
        )
        ?: Geometry(Geometry.Type.POLYLINE, true, false, SpatialReference.wgs84())
}
