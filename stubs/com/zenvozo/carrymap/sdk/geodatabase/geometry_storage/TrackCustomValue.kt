// Stand-in for the map engine's TrackCustomValue: a named extra value stored with a track (its field type
// follows the value).
package com.zenvozo.carrymap.sdk.geodatabase.geometry_storage

import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.carrymap.sdk.geometry.Geometry
import java.io.Serializable
import java.util.Calendar

class TrackCustomValue(val fieldName: String, val value: Any?) : Serializable {
    val fieldType: Field.Type
        get() = when (value) {
            is Boolean -> Field.Type.BOOLEAN
            is Short, is Int -> Field.Type.INTEGER
            is Long -> Field.Type.BIG_INTEGER
            is Float, is Double -> Field.Type.DOUBLE
            is Calendar -> Field.Type.DATE
            is ByteArray -> Field.Type.BLOB
            is Geometry -> Field.Type.GEOMETRY
            else -> Field.Type.STRING
        }
}
