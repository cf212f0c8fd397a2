/*
 * Four kinds of geometry event, each holding a nullable geometry that project() replaces in place
 * with its projection into the given spatial reference.
 */
package com.zenvozo.cm_row

import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.SpatialReference

import java.io.Serializable

import kotlin.jvm.Transient

sealed class GeometryInput: Serializable {

    abstract val geometry: Geometry?

    abstract fun project(spatialReference: SpatialReference)

    /** This indicates that the editing operation has been finished. */
    class FINISH(
            private var _geometry: Geometry?): GeometryInput() {

        override val geometry: Geometry?
            get() = _geometry

        override fun project(spatialReference: SpatialReference) {
            // A null geometry stays null; otherwise the field is rebound to the projected result.
            _geometry = _geometry?.castToProjection(spatialReference)
        }
    }

    /** This indicates that a renderer change has been triggered. */
    class RENDERER_CHANGE(
            @Transient private var _geometry: Geometry?): GeometryInput() {

        override val geometry: Geometry?
            get() = _geometry

        override fun project(spatialReference: SpatialReference) {
            _geometry = _geometry?.castToProjection(spatialReference)
        }
    }

    class SPECIAL_USER_ACTION(
            @Transient private var _geometry: Geometry?): GeometryInput() {

        override val geometry: Geometry?
            get() = _geometry

        override fun project(spatialReference: SpatialReference) {
            _geometry = _geometry?.castToProjection(spatialReference)
        }
    }

    /** This indicates that the editing operation has been started. */
    class START(
            private var _geometry: Geometry?): GeometryInput() {

        override val geometry: Geometry?
            get() = _geometry

        override fun project(spatialReference: SpatialReference) {
            _geometry = _geometry?.castToProjection(spatialReference)
        }
    }
}
