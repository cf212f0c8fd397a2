/*
 * Supplies field values, geometry and menu items to a feature-info screen while a new or edited
 * feature is held in a StoreRow. Every read and write goes straight to that row, and the Z field
 * is handled apart from ordinary attributes. Coordinate and subtitle queries return null, and
 * opacity is fixed at full.
 */
package com.zenvozo.cmstandard_feature_info

import com.zenvozo.carrymap.sdk.carto.FeatureLayer
import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.cm_feature_info.FeatureInfo
import com.zenvozo.cm_feature_info.IFieldContentsSource
import com.zenvozo.cm_feature_info.MenuItem
import com.zenvozo.cm_feature_info.toEditingZ
import com.zenvozo.cm_geometry_info.GeometryParams
import com.zenvozo.cm_row.StoreRow
import java.io.Serializable

/**
 * Wraps one StoreRow, so field edits land in the row as soon as they are set.
 */
class CreationSource(model: ContentFeatureModel, val storeRow: StoreRow): CarryMapSource(model), IFieldContentsSource{
    override val fieldContentsSourceFeatureLayer: FeatureLayer?
        get() = storeRow.getEditableLayer()?.featureLayer

    /**
     * Gives an empty list when the row has no feature class, so callers get no fields rather than
     * null.
     */
    override val fieldContentsSourceFields: List<Field>
        get() = storeRow.getFeatureClass()?.allFields?.toList() ?: emptyList()

    override val fieldContentsSourceMode: IFieldContentsSource.Mode
        get() = IFieldContentsSource.Mode.EDIT

    override val fieldContentsGeometryParams: GeometryParams?
        get() = storeRow.getGeometryParams()

    override fun fieldContentsSourceGetValue(field: Field): Any? {
        // Z is not read as an ordinary attribute. Its value comes from getZ() and passes through
        // toEditingZ, and it stays null when the row has no Z.
        return if (field == GeometryParams.FIELD_Z) {
            val z = storeRow.getZ()
            z?.toEditingZ()
        } else {
            storeRow.getValue(field)
        }
    }

    override fun fieldContentsSourceSetValue(field: Field, value: Serializable?) {

        // Every field, including the Z field, goes through setValueOrZ, which mirrors the split in
        // the getter above.
        storeRow.setValueOrZ(field, value)
    }

    override fun featureInfoSourceGetInitialGeoPoint(): GeoPoint? = null
    override fun featureInfoSourceGetInitialCoordinates(mainWkid: Int): String? = null
    override fun featureInfoSourceGetCoordinates(): String? = null
    override val featureInfoSourceOpacity: Float
        get() = 1.0f
    override val featureInfoSourceSubtitle: String?
        get() = null
    override val featureInfoSourceGeometryType: Geometry.Type?
        get() = storeRow.geometryType
    override val featureInfoSourceGeometry: Geometry?
        get() = storeRow.geometry

    override fun featureInfoSourceGetMenuItems(
        accessory: FeatureInfo.IAccessory,
    ): List<MenuItem> {

        // Editing an existing feature offers no actions. Each creation mode offers the same four
        // attachment sources.
        return when (storeRow.mode) {
            StoreRow.Mode.EDIT_FEATURE -> emptyList()

            StoreRow.Mode.CREATE_FEATURE,
            StoreRow.Mode.CREATE_TRACK,
            StoreRow.Mode.CREATE_TRACK_FROM_JOURNAL,
            StoreRow.Mode.CREATE_FROM_TARGET_MODE ->
                listOf(
                    MenuItem.AttachByCamera,
                    MenuItem.AttachByMic,
                    MenuItem.AttachByGallery,
                    MenuItem.AttachByFile,
                )
        }
    }
}
