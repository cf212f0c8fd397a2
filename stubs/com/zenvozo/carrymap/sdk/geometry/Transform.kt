// Stand-in for the map engine's geometry transform: an affine Matrix applied to every point of a geometry.
package com.zenvozo.carrymap.sdk.geometry

import android.graphics.Matrix

/** A copy of the geometry with the matrix applied to its x, y coordinates. */
fun Matrix.transform(geometry: Geometry): Geometry {
    val v = FloatArray(9).also { getValues(it) }
    val copy = geometry.clone()
    for (part in Geometry.shapeOf(copy).parts) {
        for (p in part) {
            val x = p[0]
            val y = p[1]
            val w = v[Matrix.MPERSP_0] * x + v[Matrix.MPERSP_1] * y + v[Matrix.MPERSP_2]
            p[0] = (v[Matrix.MSCALE_X] * x + v[Matrix.MSKEW_X] * y + v[Matrix.MTRANS_X]) / w
            p[1] = (v[Matrix.MSKEW_Y] * x + v[Matrix.MSCALE_Y] * y + v[Matrix.MTRANS_Y]) / w
        }
    }
    return copy
}
