/*
 * Entry point that opens the coordinate share dialog for a point and its text.
 */
package com.zenvozo.cm_share_coordinates

import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.cm_share.IShareAccessory

interface IShareCoordinatesInput {
    fun shareCoordinatesOpenDialog(accessory: IShareAccessory, coordinatesTxt: String, geoPoint: GeoPoint)
}
