/*
 * Extension functions export GeoPackage layer features through a GPSWriter, writing point features
 * as waypoints and polyline features as tracks. One overload walks all rows of a layer, and the
 * other looks up a single row by OID. Both pick the branch from the feature class geometry type
 * and dispose the row set once the loop ends. addTrack reprojects the feature's geometry to WGS84
 * and writes one track segment per non-empty part, checking the cancel flag before each part and
 * each point.
 */
package com.zenvozo.cm_share

import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.carrymap.sdk.geodatabase.where.Expression
import com.zenvozo.carrymap.sdk.geodatabase.where.Operator
import com.zenvozo.carrymap.sdk.geodatabase.where.WhereClause
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.carrymap.sdk.gpkg.row.GPKGRow
import com.zenvozo.carrymap.sdk.gpkg.row.GPKGRows
import com.zenvozo.carrymap.sdk.gps.GPSMetadata
import com.zenvozo.carrymap.sdk.gps.GPSPoint
import com.zenvozo.carrymap.sdk.gps.GPSWriter
import java.util.Calendar

fun GPSWriter.write(layer: GPKGMapLayer, fields: GPXFields, trackCancel: ExportGpxTask.TrackCancel) {
    val rows = layer.getAllRows() ?: return

    if (rows.isEmpty()) {
        rows.dispose()
        return
    }

    val fc = layer.getFeatureClass() ?: return

    for (gpkgRow in rows) {
        // The geometry type belongs to the feature class, so every row takes the same branch; an
        // unsupported type disposes the rows and stops the export.
        when (fc.getGeometryType()) {
            Geometry.Type.POINT -> {
                val wayPoint = gpkgRow.getWayPoint(gpkgRow.getDate(), fields)
                wayPoint?.let { this.writeWayPoint(it) }
            }
            Geometry.Type.POLYLINE -> {
                addTrack(gpkgRow, fields, gpkgRow.getDate(), trackCancel)
            }
            else -> {
                rows.dispose()
                return
            }
        }
    }

    rows.dispose()
}

/**
 * Returns false when there is no feature class, no row has this OID, or the geometry type is
 * neither point nor polyline.
 */
fun GPSWriter.write(gpkgMapLayer: GPKGMapLayer, fields: GPXFields, oid: Long, trackCancel: ExportGpxTask.TrackCancel): Boolean {
    val fc = gpkgMapLayer.getFeatureClass() ?: return false
    val cursor = fc.getRows(WhereClause(Expression(Field.OID), Operator.EQUAL, oid))
    if (cursor.isEmpty()) {
        cursor.dispose()
        return false
    }
    val rows = GPKGRows(cursor, gpkgMapLayer)

    for (gpkgRow in rows) {
        when (fc.getGeometryType()) {
            Geometry.Type.POINT -> {
                gpkgRow.getWayPoint(gpkgRow.getDate(), fields)?.let { this.writeWayPoint(it) }
            }
            Geometry.Type.POLYLINE -> {
                addTrack(gpkgRow, fields, gpkgRow.getDate(), trackCancel)
            }
            else -> {
                rows.dispose()
                return false
            }
        }
    }

    rows.dispose()
    return true
}

fun GPSWriter.addTrack(gpkgRow: GPKGRow, fields: GPXFields, date: Calendar? = null, trackCancel: ExportGpxTask.TrackCancel) {
    val fc = gpkgRow.getLayer().getFeatureClass() ?: return
    val geometry = fc.getGeometry(gpkgRow.getOid(), SpatialReference.wgs84()) ?: return
    // The track is opened before the metadata is written, so the name, description and date go
    // inside it; the final endElement closes it.
    beginTrack()
    val metadata = GPSMetadata()
    metadata.setName(gpkgRow.getCaption())
    gpkgRow.getDetail(fields)?.let { metadata.setDescrption(it) }
    date?.let { metadata.setDate(it) }
    this.writeMetadata(metadata)

    for (i in 0..(geometry.getPartCount() - 1)) {
        if (trackCancel.isCanceled()) break
        // Parts whose points are not a GeoPoint array are skipped.
        val points = geometry.getPart(i)?.getPoints() as? Array<GeoPoint> ?: continue
        if (points.isEmpty()) continue
        beginTrackSegment()
        for (point in points) {
            if (trackCancel.isCanceled()) break
            val pair = point.castToProjection(SpatialReference.wgs84()) ?: continue
            // GPSPoint takes y as its first argument and x as its second, with no time value.
            val wayPoint = GPSPoint(pair.y, pair.x, pair.z, null)
            this.writePoint(wayPoint)
        }
        // Closes the segment even when cancellation broke the point loop, so each begin and end
        // call stays paired.
        endElement()
    }
    endElement()
}
