/*
 * Extension functions on GPKGRow that read one feature's values from its layer's feature class for
 * GPX output. getDetail and getDate each query the single row by OID for one field and return the
 * value only when it has the expected type. getWayPoint builds a waypoint from the feature's first
 * point in WGS84 and fills in its name, description and date. Every function returns null rather
 * than failing when the layer, field, row or geometry is missing.
 */
package com.zenvozo.cm_share

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.sdk.geodatabase.QueryFilter
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.gpkg.row.GPKGRow
import com.zenvozo.carrymap.sdk.gps.GPSPoint
import com.zenvozo.carrymap.sdk.gps.GPSWayPoint
import java.util.Calendar

fun GPKGRow.getDetail(fields: GPXFields): String? {
    val featureClass = layer?.featureClass
    if (featureClass == null) {
        return null
    }
    // The field is named by fields.description, and a class without that field yields null.
    val field = featureClass.getField(fields.description)
    if (field == null) {
        return null
    }
    val queryFilter = QueryFilter()
    queryFilter.addOID(oid)
    queryFilter.addField(field)
    // The cursor is disposed both on the empty path and after the first row is read.
    val cursor = featureClass.search(queryFilter)
    if (cursor == null) {
        return null
    }
    if (cursor.isEmpty) {
        cursor.dispose()
        return null
    }
    val row = cursor.first
    val value = row.getValue(row.getFieldIndex(field))
    cursor.dispose()
    // Non-string values, including null, give null.
    return if (value is String) {
        value
    } else null
}

fun GPKGRow.getDate(): Calendar? {
    val featureClass = layer?.featureClass
    if (featureClass == null) {
        return null
    }
    // The field is found by the text of the creation_date string resource.
    val field = featureClass.getField(ADE.getString(R.string.creation_date))
    if (field == null) {
        return null
    }
    val queryFilter = QueryFilter()
    queryFilter.addOID(oid)
    queryFilter.addField(field)
    val cursor = featureClass.search(queryFilter)
    if (cursor == null) {
        return null
    }
    if (cursor.isEmpty) {
        cursor.dispose()
        return null
    }
    val row = cursor.first
    val value = row.getValue(row.getFieldIndex(field))
    cursor.dispose()
    // Only a Calendar value is returned; anything else gives null.
    return if (value is Calendar) {
        value
    } else null
}

fun GPKGRow.getWayPoint(date: Calendar?, fields: GPXFields): GPSWayPoint? {
    val featureClass = layer?.featureClass
    if (featureClass == null) {
        return null
    }
    // The geometry is requested in WGS84, and only its point at index 0 is used.
    val geometry = featureClass.getGeometry(oid, SpatialReference.wgs84())
    if (geometry == null) {
        return null
    }
    if (geometry.isEmpty) {
        return null
    }
    val point = geometry.getPoint(0)
    if (point == null) {
        return null
    }
    val wgs84 = point.castToProjection(SpatialReference.wgs84())
    val wayPoint = GPSWayPoint()
    // When metadata is null, the name, description and date are skipped, but the point is still
    // set.
    wayPoint.metadata?.name = caption
    val detail = getDetail(fields)
    detail?.let { wayPoint.metadata?.descrption = it }
    date?.let { wayPoint.metadata?.date = it }
    // y is passed before x, followed by z and the date given by the caller rather than one read
    // through getDate.
    wayPoint.point = GPSPoint(wgs84.y, wgs84.x, wgs84.z, date)
    return wayPoint
}
