package com.zenvozo.cm_feature_info

import com.zenvozo.carrymap.sdk.carto.FeatureLayer
import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.cm_geometry_info.GeometryParams

import java.io.Serializable

/**
 * Имеет [FieldContent]  и их список.
 */
interface IFieldContentsSource {

    /**
     * In EDIT mode, grouped lists drop every field whose FieldContent is not editable.
     */
    enum class Mode {
        VIEW, EDIT
    }


    val fieldContentsSourceMode: Mode

    /**
     * This one value feeds the display value, the detail text, the domain lookup and the subtype
     * code.
     */
    fun fieldContentsSourceGetValue(field: Field): Any?

    fun fieldContentsSourceSetValue(field: Field, value: Serializable?)

    val fieldContentsSourceFeatureLayer: FeatureLayer?

    val fieldContentsSourceFields: List<Field>

    /**
     * Размеры области полученной с камеры при позиционировании объекта на карте.
     */
    val fieldContentsGeometryParams: GeometryParams?

}
