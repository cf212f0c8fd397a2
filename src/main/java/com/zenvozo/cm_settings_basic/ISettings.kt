package com.zenvozo.cm_settings_basic

import java.io.Serializable

interface ISettings {

    /**
     * As a data class, equality compares both the WKID and the alias.
     */
    data class CoordinatesSystem constructor(val mainWKID: Int, val systemCoordinateAlias: String) :
        Serializable

    fun getAuthor(): String


    fun getCacheSize(): Long

    fun getCoordinatesSystem(): CoordinatesSystem

    fun isKeepScreenOn(): Boolean

    fun isDebugMode(): Boolean

    fun migrate()
}
