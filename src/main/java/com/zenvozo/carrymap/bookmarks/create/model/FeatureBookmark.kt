/*
 * Bookmark model for a map feature, together with the field schema used to store bookmarks as
 * table rows. Identity and scale are fixed when the object is built, while the dates and extent
 * stay mutable properties.
 */
package com.zenvozo.carrymap.bookmarks.create.model

import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import java.util.Calendar
import java.util.UUID

data class FeatureBookmark(
    override var point: GeoPoint,
    override var name: String?,
    var planarScale: Double?,
    var objectGUID: String?,
) : IBookmark {

    override var creationDate: Calendar? = null
    override var modificationDate: Calendar? = null
    override var extent: BookmarkExtent? = null
        /**
         * Only this class can assign the extent; it starts as null.
         */
        private set

    /**
     * Computed once at construction: the given objectGUID, or a fresh random UUID when it is null.
     * A later change to objectGUID does not alter guid.
     */
    override val guid: String = objectGUID ?: UUID.randomUUID().toString()
    /**
     * Copied at construction, so reassigning planarScale afterwards leaves scale unchanged.
     */
    override val scale: Double? = planarScale

    class Fields {
        companion object {
            val oid = Field("oid", Field.Type.OID).setVisible(false)
            val name = Field.NAME
            val guid = Field("__GUID", Field.Type.STRING).setRequired(true)

            val mapID = Field("mapId", Field.Type.STRING)
            val creationDate = Field("creation_date", Field.Type.DATE)
            val modificationDate = Field("modification_date", Field.Type.DATE)
            val scale = Field("scale", Field.Type.DOUBLE)

            /**
             * Six fields in storage order, without the hidden oid and the geometry.
             */
            val main = listOf(
                name,
                guid,
                mapID,
                creationDate,
                modificationDate,
                scale
            ).toTypedArray()

            /**
             * Eight fields: oid, the geometry shape, then the six fields of main in the same
             * order.
             */
            val all = listOf(
                oid,
                Field.SHAPE,
            ).toTypedArray().plus(main)
        }
    }
}
