package com.zenvozo.carrymap.track.repository

import android.content.Context
import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.GeometryStorage
import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.StorageInput
import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.StorageOutput
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.threading.SerialBackgroundThread

/**
 * The current track of one track storage. Its key is kept in the app's preferences, so every
 * repository over the same storage (and the next start of the app) sees the same track. A
 * permanent repository keeps the geometry of a finished track in the storage (the track journal);
 * a temporary one removes it when cleared.
 */
class TrackGeometryRepository(
    context: Context,
    private val input: StorageInput,
    private val isPermanent: Boolean,
) : ITrackGeometryRepository {

    private val context = context.applicationContext
    private val prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val prefix = "${input.gpkgFile?.absolutePath}:${input.featureClassName}"

    private val storage: GeometryStorage
        get() = GeometryStorage(input, context)

    override var trackKey: TrackKey?
        get() {
            val id = prefs.getString("$prefix.id", null) ?: return null
            val type = Geometry.Type.entries.firstOrNull { it.name == prefs.getString("$prefix.type", null) }
                ?: return null
            return TrackKey(id, type)
        }
        set(value) {
            prefs.edit().apply {
                if (value == null) {
                    remove("$prefix.id")
                    remove("$prefix.type")
                } else {
                    putString("$prefix.id", value.id)
                    putString("$prefix.type", value.type.name)
                }
            }.apply()
        }

    override val output: StorageOutput?
        get() = trackKey?.let { storage.getStorageOutput(it.id) }

    override fun addLastPoint(point: GeoPoint) {
        val key = trackKey ?: return
        val storage = storage
        val line = storage.getStorageOutput(key.id)?.trackLine ?: return
        line.addPoint(point)
        storage.putTrackLine(key.id, line, key.type)
    }

    override fun clearRepositoryAsync() {
        val key = trackKey ?: return
        trackKey = null
        if (isPermanent) return
        SerialBackgroundThread.getInstance().post { storage.remove(key.id) }
    }

    private companion object {
        const val PREFS = "track_geometry_repository"
    }
}
