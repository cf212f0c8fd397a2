/*
 * Events a feature info screen receives from outside: geometry edits and added points, QR results,
 * and the host's resume, destroy and activity-result callbacks.
 */
package com.zenvozo.cm_feature_info

import android.content.Intent

import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry

interface IFeatureInfoInput {

    fun featureInfoInputOnGeometryChanged(geometry: Geometry?, lastAddedPoint: GeoPoint?)

    fun featureInfoInputOnNewPointAdded(geoPoint: GeoPoint, geometry: Geometry?)

    fun featureInfoInputOnQRDidReceive(qrResult: QRResult)

    fun featureInfoInputOnResume()

    fun featureInfoInputOnDestroy()

    fun featureInfoInputOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

}
