package com.zenvozo.cm_map

import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_menu.BasicMenuFragment

interface IMapScene {

    val mapSceneActivity: BasicActivity<*>

    val mapSceneMap: IMapView

    val mapScenePresenter: MapScenePresenter

    val mapSceneMenu: BasicMenuFragment

    /**
     * Shows info for geoPoint. scale may be null.
     */
    fun mapSceneShowGeoPointInfo(geoPoint: GeoPoint, scale: Double?)
}
