/*
 * Declares notification types under one holder class, each fixing its payload type: zoom info, an
 * optional point, an optional string or an optional QR result.
 */
package com.zenvozo.cm_feature_info

import com.zenvozo.broadcast.Notification
import com.zenvozo.carrymap.controls.core.keeper.Keeper
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.cm_basic.CameraInput
import com.zenvozo.cm_basic.ScaleRange

import java.io.Serializable

class Notifications {
    class ACTION_ZOOM : Notification<ACTION_ZOOM.Info>() {

        /**
         * Info is Serializable and holds the geometry through a Keeper rather than directly.
         */
        class Info(val scaleRange: ScaleRange?, private val geometryKeeper: Keeper<*>) :
            Serializable {

            constructor(cameraInput: CameraInput) : this(
                cameraInput.scaleRange, Keeper(cameraInput.geometry)
            )

            /**
             * Rebuilt on each read from the kept geometry; null when polling returns no Geometry.
             */
            val cameraInput: CameraInput?
                get() = (geometryKeeper.poll(true) as? Geometry)?.let {
                    CameraInput(
                        it, scaleRange
                    )
                }

        }
    }

    class ACTION_SHOW_ALL_OBJECTS : Notification<GeoPoint?>()

    class FIELD_VALUE_DID_CHANGE : Notification<String?>()

    class QR_DID_RECEIVE : Notification<QRResult?>()
}
