/*
 * Field schema for stored tracks: the shared object id and shape fields, a required string guid,
 * two date fields and an integer geometry type. all lists them in a fixed order.
 */
package com.zenvozo.cm_track_journal

import com.zenvozo.carrymap.sdk.geodatabase.Field

class TrackFields {

    companion object {
        val shape: Field = Field.SHAPE
        val oid: Field = Field.OID
        val guid: Field = Field("__GUID", Field.Type.STRING).setRequired(true)
        val creationDate = Field("creation_date", Field.Type.DATE)
        val modificationDate = Field("track_stop_date", Field.Type.DATE)
        val geometryType = Field("geometry_type", Field.Type.INTEGER)
        val all = arrayOf(oid, shape, guid, creationDate, modificationDate, geometryType)
    }

}
