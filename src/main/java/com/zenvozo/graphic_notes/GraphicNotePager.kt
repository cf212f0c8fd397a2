/*
 * Pages through the rows of a notes file for the objects list. The constructor opens the layer's
 * file as a GeoPackage workspace, with one cursor per note dataset it contains, in GraphicNote
 * order. next drains each cursor in turn and moves on when one returns null. nextPage must run on
 * the UI thread and returns up to 100 rows; dispose frees every cursor.
 */
package com.zenvozo.graphic_notes

import com.zenvozo.carrymap.sdk.carto.LayerSerializer
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.carrymap.sdk.detected.IPager
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass
import com.zenvozo.carrymap.sdk.geodatabase.GPKGWorkspace
import com.zenvozo.carrymap.sdk.util.SDKUtils

/**
 * All notes of the notes layer's file, kind after kind (freehand, arrow, text), for the objects list.
 * A file that can't be read gives no rows.
 */
class GraphicNotePager(private val mapLayer: GraphicNoteLayer) : IPager {

    private val cursors: List<GraphicNoteCursor> = ArrayList<GraphicNoteCursor>().let { opened ->
        try {
            val workspace = GPKGWorkspace(mapLayer.file, false, false, false)
            val names = workspace.dataSetNames.toList()
            GraphicNote.values().filter { names.contains(it.datasetName) }.forEach {
                (workspace.openDataSet(it.datasetName) as? FeatureClass)?.let { featureClass ->
                    val cursor = featureClass.rows
                    try {
                        opened.add(GraphicNoteCursor(cursor, LayerSerializer.load(featureClass), cursor.iterator(), mapLayer))
                    } catch (e: Exception) {
                        // Frees the cursor the list does not own yet, then rethrows so the outer
                        // catch frees the cursors already opened.
                        cursor.dispose()
                        throw e
                    }
                }
            }
            opened
        } catch (e: Exception) {
            // Any failure drops all rows: the open cursors are freed and the pager is empty.
            opened.forEach { it.cursor.dispose() }
            emptyList()
        }
    }

    private var index = 0

    override fun next(): DetectRow? {
        // index only grows, so a cursor that returned null is not asked again.
        while (index < cursors.size) {
            cursors[index].next()?.let { return it }
            index++
        }
        return null
    }

    override fun nextPage(): List<DetectRow> {
        SDKUtils.assertUiThread()
        val list = ArrayList<DetectRow>()
        while (list.size < COUNT_ON_PAGE) {
            // A page shorter than 100 rows means the rows are used up; after that, pages are
            // empty.
            list.add(next() ?: break)
        }
        return list
    }

    override fun getCountOnPage(): Int = COUNT_ON_PAGE

    override fun dispose() {
        cursors.forEach { it.cursor.dispose() }
    }

    companion object {
        private const val COUNT_ON_PAGE = 100
    }
}
