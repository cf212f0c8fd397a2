/*
 * Declares read-only app settings and a migrate step; the coordinate system pairs an integer WKID
 * with an alias.
 */
package com.zenvozo.cm_settings_basic

import java.io.Serializable

interface ISettings {

    /**
     * Serializable, so an instance can be written with Java serialization.
     */
    data class CoordinatesSystem constructor(val mainWKID: Int, val systemCoordinateAlias: String) :
        Serializable

    val author: String


    val cacheSize: Long

    val coordinatesSystem: CoordinatesSystem

    val isKeepScreenOn: Boolean

    val isDebugMode: Boolean

    fun migrate()
}
