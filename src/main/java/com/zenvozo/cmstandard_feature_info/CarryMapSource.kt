/*
 * Adapts a ContentFeatureModel to FeatureInfo.ISource in one of three forms: a CMF feature, an
 * existing user feature, or a feature being created. createSource builds the model and picks the
 * form; geometry, opacity, coordinates and click point come straight from the model. The other
 * properties pick per form with when blocks that cover every subclass, which decides where the
 * symbol and the attachments come from, and which of the CMF and field-contents interfaces the
 * source exposes.
 */
package com.zenvozo.cmstandard_feature_info

import com.zenvozo.carrymap.sdk.carto.FeatureLayer
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.carrymap.sdk.display.Symbol
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_feature_info.FeatureInfo
import com.zenvozo.cm_feature_info.ICMFSource
import com.zenvozo.cm_feature_info.IFieldContentsSource
import com.zenvozo.cm_symbol_selection.SymbolModel

sealed class CarryMapSource(val model: ContentFeatureModel) : FeatureInfo.ISource {

    override val featureInfoSourceGeometry: Geometry? get() {
        return model.detectRow?.geometry
    }

    override val featureInfoSourceGeometryType: Geometry.Type? get() {
        return model.geometryType
    }

    override val featureInfoSourceSymbol: Symbol? get() {
        return when (this) {
            is CMFSource -> {
                // For a CMF feature the symbol is looked up by the detect row's oid on its layer;
                // it is null when there is no detect row or its layer is not a FeatureLayer.
                cmfSourceDetectRow?.run {
                    (layer as? FeatureLayer)?.getFeatureSymbol(oid)
                }
            }
            is UserSource -> model.getSymbol(model.fields)
            is CreationSource -> storeRow.getSymbol()
        }
    }

    override val featureInfoSourceOpacity: Float get() {
        return model.opacity
    }

    override fun featureInfoSourceGetCoordinates(): String? {
        return model.getCoordinates(CMBasic.settings.coordinatesSystem)
    }

    override fun featureInfoSourceGetInitialCoordinates(mainWkid: Int): String? {
        return model.getInitialCoordinates(CMBasic.settings.coordinatesSystem, mainWkid)
    }

    override fun featureInfoSourceGetInitialGeoPoint(): GeoPoint? {
        return model.clickPoint
    }

    /**
     * Attachments come from the model's detect row for a user feature and from the store row for a
     * new one; CMF features expose none.
     */
    override val featureInfoSourceAttachmentsProvider: DetectRow? get() {
        return when (this) {
            is CMFSource -> null
            is UserSource -> model.detectRow
            is CreationSource -> storeRow
        }
    }

    override val featureInfoSourceSymbolsList: List<SymbolModel>? get() {
        return when (this) {
            is CMFSource -> null
            is UserSource -> model.symbols
            is CreationSource -> {
                // Every read builds a new model over the store row with read-only off, so the
                // symbol list is the editable one whatever this source's own model says.
                val modelImpl = ContentFeatureModel(storeRow, null, false)
                modelImpl.isReadOnly = false
                modelImpl.build()
                modelImpl.symbols
            }
        }
    }

    override val featureInfoSourceSubtitle: String? get() {
        // The layer name is shown as a subtitle only in read-only mode.
        return if (model.isReadOnly) model.featureLayerName else null
    }

    override val featureInfoSourceCMFSource: ICMFSource? get() {
        return when (this) {
            is CMFSource -> this
            is UserSource, is CreationSource -> null
        }
    }

    override val featureInfoSourceFieldContentsSource: IFieldContentsSource? get() {
        return when (this) {
            is CMFSource -> null
            is UserSource -> this
            is CreationSource -> this
        }
    }

    companion object {
        fun createSource(model: ContentFeatureModel): CarryMapSource {
            // The model is built first because isCmfFeature and storeRow are read right after.
            model.build()
            return if (model.isCmfFeature) {
                CMFSource(model)
            } else {
                val storeRow = model.storeRow
                // A store row without a backing row means the feature is being created
                if (storeRow != null && storeRow.getRow() == null) {
                    CreationSource(model, storeRow)
                } else {
                    // Reached when there is no store row or the store row has a backing row, i.e.
                    // an existing non-CMF feature.
                    UserSource(model)
                }
            }
        }
    }
}
