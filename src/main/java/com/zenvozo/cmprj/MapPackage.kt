package com.zenvozo.cmprj

import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.map.MapState
import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root
import java.io.File
import java.io.Serializable

/**
 * A map package (.cmprj): the project's caption, start position and sources, written as
 * <caption>.json (Gson) beside the copied files. File sources keep src relative to the package directory.
 */
class MapPackage(
    var caption: String = "",
    var position: Position? = null,
) {
    var sources: MutableList<Source> = mutableListOf()

    /** The project layers of the sources, file sources resolved against the unpacked [folder]. */
    fun getLayers(folder: File): List<Layer> = sources.map { Layer(it, folder) }

    @Suppress("EnumEntryName")
    enum class SourceType {
        cmf, gpkg, mbtiles, mark, wms, ags, osm;

        fun isOnline(): Boolean = this == wms || this == ags || this == osm
    }

    /**
     * One project layer. [dir] is the project directory: the graphic notes of a project always live in
     * its notes file there.
     */
    class Source(
        var type: SourceType? = null,
        dir: String = "",
        src: String = "",
    ) : Serializable {
        var src: String = if (type == SourceType.mark) File(dir, ".graphic_notes.gpkg").absolutePath else src
        var caption: String? = null
        var visible: Boolean? = null
        /** Epoch milliseconds. */
        var objectCreationDate: Long? = null
        /** The sublayers of a map (cmf), in legend order. */
        var legend: List<LegendItem>? = null

        val notNullCaption: String get() = caption ?: File(src).nameWithoutExtension
        val notNullVisible: Boolean get() = visible ?: true

        fun getLayers(): ArrayList<Layer>? = legend?.toLayers()
    }

    class LegendItem(
        var name: String? = null,
        var uuid: String? = null,
        var vector: Boolean = false,
        var show: Boolean? = null,
    ) : Serializable {
        var items: List<LegendItem>? = null

        val uid: String get() = uuid ?: ""
        val notNullCaption: String get() = name ?: ""
        val notNullVisible: Boolean get() = show ?: true

        fun getLayers(): ArrayList<Layer>? = items?.toLayers()
    }

    /** A map center and planar scale in a coordinate system (also kept in the project's metadata). */
    @Root(name = "Position")
    class Position(
        @field:Attribute var x: Double = 0.0,
        @field:Attribute var y: Double = 0.0,
        @field:Attribute var scale: Double = 0.0,
        @field:Element(name = "CoordinateSystem", required = false) var coordinateSystem: CoordinateSystem? = null,
    ) : Serializable {

        val planarScale: Double get() = scale

        fun toGeoPoint(): GeoPoint = GeoPoint(x, y, coordinateSystem?.toSpatialReference() ?: SpatialReference.unknown())

        companion object {
            fun create(state: MapState): Position {
                val center = state.position
                val reference = state.spatialReference
                return Position(
                    x = center.x,
                    y = center.y,
                    scale = state.planarScale,
                    coordinateSystem = reference?.let {
                        CoordinateSystem(id = it.wkId, wkt = it.wkt, wktExt = it.projection)
                    },
                )
            }
        }
    }

    /** id: the well-known id (0 when none); wkt; wktExt: the PROJ4 text. */
    @Root(name = "CoordinateSystem")
    class CoordinateSystem(
        @field:Attribute var id: Int = 0,
        @field:Element(name = "Wkt", required = false) var wkt: String? = null,
        @field:Element(name = "WktExt", required = false) var wktExt: String? = null,
    ) : Serializable {

        fun toSpatialReference(): SpatialReference = when {
            id != 0 -> SpatialReference(id)
            !wktExt.isNullOrEmpty() -> SpatialReference(wktExt, SpatialReference.Type.PROJ4)
            !wkt.isNullOrEmpty() -> SpatialReference(wkt, SpatialReference.Type.WKT)
            else -> SpatialReference.unknown()
        }
    }
}

/** Legend order (top first, as the export writes it) back to the project's layer order. */
private fun List<MapPackage.LegendItem>.toLayers(): ArrayList<Layer> = asReversed().mapTo(ArrayList()) { Layer(it) }
