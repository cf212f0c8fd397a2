/*
 * Turns rows from a geodatabase iterator into GraphicNoteRow objects, one per call, carrying
 * object id, creation date and layers. next returns null once exhausted. A non-Long id throws,
 * while a missing or non-Calendar date becomes null.
 */
package com.zenvozo.graphic_notes

import com.zenvozo.carrymap.sdk.carto.FeatureLayer
import com.zenvozo.carrymap.sdk.geodatabase.Cursor
import com.zenvozo.carrymap.sdk.geodatabase.Row
import java.util.Calendar

class GraphicNoteCursor(
    val cursor: Cursor,
    val layer: FeatureLayer,
    val iterator: Iterator<Row>,
    val mapLayer: GraphicNoteLayer
) {
    fun next(): GraphicNoteRow? {
        return if (iterator.hasNext()) {
            val row = iterator.next()
            GraphicNoteRow(
                row.getValue(layer.featureClass.fieldOID) as Long,
                layer,
                row.getValue(GraphicNote.Fields.creation_date) as? Calendar,
                mapLayer
            )
        } else {
            null
        }
    }
}
