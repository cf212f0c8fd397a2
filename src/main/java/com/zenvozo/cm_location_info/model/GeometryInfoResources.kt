package com.zenvozo.cm_location_info.model

import java.io.Serializable

/**
 * Serializable and all-String, so it can be stored in a Bundle as-is.
 */
data class GeometryInfoResources(
    val deviation: String,//Отклонение
    val elevation: String,//Высота над уровнем моря
    val length: String,//Длина
    val speed: String,//Скорость
    val area: String,//Площадь
    val perimeter: String,//Периметр
    val speedUnitsMeters: String,//Ед. измерения скорости (метры в час)
    val speedUnitsMiles: String, //Ед. измерения скорости (мили в час)
) : Serializable
