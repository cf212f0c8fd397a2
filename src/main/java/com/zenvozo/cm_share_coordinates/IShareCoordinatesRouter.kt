/*
 * Hands a loaded temporary GeoPackage layer, its source, a name and the backing file to the share
 * flow.
 */
package com.zenvozo.cm_share_coordinates

import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_basic.GpkgSource
import com.zenvozo.cm_share.IShareAccessory

import java.io.File

internal interface IShareCoordinatesRouter {
    fun shareCoordinatesRouterShareGpkgItem(loadedLayer: GPKGMapLayer, source: GpkgSource, fileName : String, accessory: IShareAccessory, gpkgFile: File,)
}
