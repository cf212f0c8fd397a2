/*
 * Wraps one stored note as a detect row. Kind, colour, geometry and label point are looked up in
 * the layer's feature class by oid on each call, so they follow what is stored rather than values
 * taken at construction.
 */
package com.zenvozo.graphic_notes

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.sdk.carto.FeatureLayer
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.carrymap.sdk.detected.Detectable
import com.zenvozo.carrymap.sdk.display.LineSymbol
import com.zenvozo.carrymap.sdk.display.SimpleFillSymbol
import com.zenvozo.carrymap.sdk.display.Symbol
import com.zenvozo.carrymap.sdk.display.TextSymbol
import com.zenvozo.carrymap.sdk.geometry.Envelope
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.geometry.TopologicalOperator

import java.text.DateFormat
import java.util.Calendar

/**
 * One graphic note in the objects list: its key in the feature class of its kind, named by its creation
 * date, drawn in the colour of its stored symbol.
 */
class GraphicNoteRow(
    private val oid: Long,
    private val layer: FeatureLayer,
    val creationDate: Calendar?,
    val mapLayer: GraphicNoteLayer
) : DetectRow {

    /** The kind of the note, from the name of its feature class. */
    val type: GraphicNote?
        get() = GraphicNote.values().firstOrNull { it.datasetName == layer.featureClass?.name }

    /**
     * Reads only the symbol field of the row and loads it as a symbol.
     */
    val color: Int
        get() {
            val bytes = layer.featureClass?.getRow(oid, GraphicNote.Fields.symbol)
                ?.getValue(GraphicNote.Fields.symbol) as? ByteArray
            // Line and fill symbols give their own colour and text gives its font colour; any
            // other result falls back to startColor.
            return when (val symbol: Symbol? = Symbol.load(bytes)) {
                is LineSymbol -> symbol.color
                is SimpleFillSymbol -> symbol.color
                is TextSymbol -> symbol.fontDef.color
                else -> GraphicNote.startColor
            }
        }

    override fun getOid(): Long = oid

    override fun getLayerUid(): String? = layer.uid

    override fun getLayerCaption(): String = ADE.getString(R.string.graphic_notes_layer_name)

    override fun getLayer(): FeatureLayer = layer

    override fun getGeometry(): Geometry? = layer.featureClass?.getGeometry(oid, null)

    /**
     * Notes are never clustered and carry no distance, so both are null.
     */
    override fun getClusterExtent(): Envelope? = null

    override fun getDistanceToPoint(): Double? = null

    /**
     * Null without a creation date; otherwise medium date and short time in the default locale.
     */
    override fun getCaption(): String? =
        creationDate?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(it.time) }

    /**
     * Null when the feature has no geometry.
     */
    override fun getLabelPoint(): GeoPoint? = geometry?.let { TopologicalOperator.findLabelPoint(it) }

    override fun getLabelPoint(spatialReference: SpatialReference?): GeoPoint? {
        val point = labelPoint
        // Without a spatial reference the point stays in the layer's own projection.
        return if (point == null || spatialReference == null) point else point.castToProjection(spatialReference)
    }

    override fun getDetectable(): Detectable = mapLayer

    companion object {
        private const val serialVersionUID = 1L
    }
}
