/*
 * Describes the data behind a feature-info screen: the row being edited, its field models, its
 * list items and symbols, and flags about where the feature came from. The field list is produced
 * by buildFields, and coordinate text and a symbol are derived on demand.
 */
package com.zenvozo.cmstandard_feature_info

import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.carrymap.sdk.display.Symbol
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.cm_geodatabase.FieldItemModel
import com.zenvozo.cm_geodatabase.ListItemModel
import com.zenvozo.cm_row.StoreRow
import com.zenvozo.cm_settings_basic.ISettings
import com.zenvozo.cm_symbol_selection.SymbolModel

interface IContentFeatureModel {
    val storeRow: StoreRow?
    var fields: List<FieldItemModel>
    /**
     * Mutable, unlike the origin and spatial-reference flags below.
     */
    var isReadOnly: Boolean

    val isUserFeature: Boolean
    val isFromSearch: Boolean

    val isCmfFeature: Boolean
    val isUnknownSR: Boolean

    val clickPoint: GeoPoint?
    val detectRow: DetectRow?
    val geometryType: Geometry.Type?

    val featureName: String?
    val featureLayerName: String?

    val listItems: List<ListItemModel>
    val symbols: List<SymbolModel>

    val categoryField: FieldItemModel?
    val currentSymbol: Symbol?

    fun build()

    fun buildFields(): List<FieldItemModel>

    /**
     * The initial query takes mainWkid in addition to the coordinate-system setting, while
     * getCoordinates takes only the setting.
     */
    fun getInitialCoordinates(setting: ISettings.CoordinatesSystem, mainWkid: Int): String?
    fun getCoordinates(setting: ISettings.CoordinatesSystem): String?

    fun getSymbol(fieldItemModels: List<FieldItemModel>): Symbol?
}
