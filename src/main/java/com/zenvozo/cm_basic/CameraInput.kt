/*
 * Carries a geometry and an optional scale range between a detected row and an Android Bundle.
 * create builds it from a DetectRow, toBundle writes it, and get reads it back; the geometry
 * travels wrapped in a Keeper, while the scale range is stored directly.
 */
package com.zenvozo.cm_basic

import android.os.Bundle
import com.zenvozo.carrymap.controls.core.keeper.Keeper
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.carrymap.sdk.geometry.Geometry

class CameraInput(
    val geometry: Geometry,
    val scaleRange: ScaleRange?
) {
    private enum class Keys {
        scale_range,
        geometry
    }

    fun toBundle() = Bundle().apply {
        putSerializable(Keys.geometry.name, Keeper(geometry))
        if (scaleRange != null) putSerializable(Keys.scale_range.name, scaleRange)
    }

    companion object {
        fun create(row: DetectRow?): CameraInput? {
            row ?: return null
            val geometry = row.geometry ?: return null
            val scaleRange = row.getScaleRange()
            return CameraInput(geometry, scaleRange)
        }

        fun get(bundle: Bundle?): CameraInput? {
            bundle ?: return null
            // A missing entry, a wrapper of another type or a non-Geometry payload all give null,
            // just as create does for a row without geometry.
            val geometry = (bundle.getSerializable(Keys.geometry.name) as? Keeper<*>)?.poll(true) as? Geometry ?: return null
            val scaleRange = bundle.getSerializable(Keys.scale_range.name) as? ScaleRange
            return CameraInput(geometry, scaleRange)
        }
    }
}
