/*
 * Stores extent bookmarks in a GeoPackage file under the given directory, one table row per
 * bookmark, with the extent kept as a closed WGS84 polygon. Every call goes through open, which
 * opens the workspace, runs a block on the table and disposes both, so nothing stays open between
 * calls. Reads give nothing when the file is missing. Edits create the file and the table on first
 * use and turn any exception into false. Rows are found by guid with a scan over all rows.
 */
package com.zenvozo.carrymap.bookmarks.create.repository

import com.zenvozo.carrymap.bookmarks.create.model.BookmarkExtent
import com.zenvozo.carrymap.bookmarks.create.model.ExtentBookmark
import com.zenvozo.carrymap.bookmarks.create.model.FeatureBookmark
import com.zenvozo.carrymap.bookmarks.create.model.IBookmark
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass
import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.carrymap.sdk.geodatabase.GPKGWorkspace
import com.zenvozo.carrymap.sdk.geodatabase.Row
import com.zenvozo.carrymap.sdk.geometry.Envelope
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import java.io.File
import java.util.Calendar

/**
 * Extent bookmarks in a GeoPackage of the directory: one row each (the bookmark fields), its
 * shape the extent as a WGS84 polygon.
 */
class ExtentBookmarkRepository(directory: File) : IBookmarkRepository {

    private val file = File(directory, FILE_NAME)

    /**
     * Example: for name "Bookmark" and existing "Bookmark 1" and "Bookmark 3", the candidates are
     * "Bookmark 1", then "Bookmark 2", so "Bookmark 2" is returned. A null name yields "1", "2",
     * and so on.
     */
    override fun getBookmarkDefaultName(name: String?): String {
        val names = getBookmarks().mapNotNull { it.name }.toSet()
        return generateSequence(1) { it + 1 }
            .map { listOfNotNull(name, it.toString()).joinToString(" ") }
            .first { it !in names }
    }

    override fun hasBookmark(bookmarkName: String): Boolean =
        getBookmarks().any { it.name == bookmarkName }

    /**
     * Null dates get one shared insert time, so a new row's creation and modification dates are
     * equal; the passed bookmark object is not changed.
     */
    override fun addBookmark(bookmark: IBookmark): Boolean = edit { featureClass ->
        val now = Calendar.getInstance()
        featureClass.insert(mapOf(
            Field.NAME to bookmark.name,
            FeatureBookmark.Fields.guid to bookmark.guid,
            FeatureBookmark.Fields.creationDate to (bookmark.creationDate ?: now),
            FeatureBookmark.Fields.modificationDate to (bookmark.modificationDate ?: now),
            FeatureBookmark.Fields.scale to bookmark.scale,
            Field.SHAPE to bookmark.extent?.let { polygon(it) }
        ))
        true
    }

    /**
     * Rows are reversed from the table's order; a missing file gives an empty list.
     */
    override fun getBookmarks(): List<IBookmark> =
        read { featureClass -> featureClass.allRows().map { bookmark(it) } }?.reversed() ?: emptyList()

    /**
     * Updates the row found by guid first and then the object's name, so the caller's instance
     * matches the store; returns false when no row has that guid.
     */
    override fun renameBookmark(bookmark: IBookmark, name: String): Boolean = edit { featureClass ->
        val oid = oidOf(featureClass, bookmark) ?: return@edit false
        featureClass.update(oid, mapOf(Field.NAME to name, FeatureBookmark.Fields.modificationDate to Calendar.getInstance()))
        bookmark.name = name
        true
    }

    /**
     * Returns the delete call's own result, so false covers both an unknown guid and a failed
     * delete.
     */
    override fun removeBookmark(bookmark: IBookmark): Boolean = edit { featureClass ->
        val oid = oidOf(featureClass, bookmark) ?: return@edit false
        featureClass.delete(oid)
    }

    private fun oidOf(featureClass: FeatureClass, bookmark: IBookmark): Long? =
        featureClass.allRows().firstOrNull { it.getValue(FeatureBookmark.Fields.guid) == bookmark.guid }?.oid

    /** The rows, read whole so that the cursor is let go at once. */
    private fun FeatureClass.allRows(): List<Row> {
        val cursor = rows
        try {
            return cursor.toList()
        } finally {
            cursor.dispose()
        }
    }

    /**
     * A row without a readable shape gets a null extent and a centre at 0,0 in WGS84; the guid
     * field must hold a string.
     */
    private fun bookmark(row: Row): IBookmark {
        val extent = (row.getValue(Field.SHAPE) as? Geometry)?.extent
        val bookmarkExtent = extent?.let { BookmarkExtent(it.xMin, it.yMin, it.xMax, it.yMax) }
        val center = extent?.center ?: GeoPoint(0.0, 0.0, SpatialReference.wgs84())
        return ExtentBookmark(
            center,
            row.getValue(Field.NAME) as? String,
            (row.getValue(FeatureBookmark.Fields.scale) as? Number)?.toDouble(),
            bookmarkExtent,
            row.getValue(FeatureBookmark.Fields.guid) as String
        ).apply {
            creationDate = row.getValue(FeatureBookmark.Fields.creationDate) as? Calendar
            modificationDate = row.getValue(FeatureBookmark.Fields.modificationDate) as? Calendar
        }
    }

    /**
     * The corners go lower left, upper left, upper right, lower right, and close then finishes the
     * ring.
     */
    private fun polygon(extent: BookmarkExtent): Geometry {
        val wgs84 = SpatialReference.wgs84()
        val polygon = Geometry(Geometry.Type.POLYGON, false, false, wgs84)
        polygon.addPoints(arrayOf(
            GeoPoint(extent.minX, extent.minY, wgs84),
            GeoPoint(extent.minX, extent.maxY, wgs84),
            GeoPoint(extent.maxX, extent.maxY, wgs84),
            GeoPoint(extent.maxX, extent.minY, wgs84)
        ))
        polygon.close()
        return polygon
    }

    /**
     * Read-only access skips a missing file instead of creating it.
     */
    private fun <T> read(block: (FeatureClass) -> T): T? =
        if (file.exists()) open(false, block) else null

    /**
     * Any exception, and also a missing table, becomes false.
     */
    private fun edit(block: (FeatureClass) -> Boolean): Boolean =
        try {
            open(true, block) ?: false
        } catch (e: Exception) {
            false
        }

    /** Runs block on the bookmark table, made first when create is set; null without one. */
    private fun <T> open(create: Boolean, block: (FeatureClass) -> T): T? {
        file.parentFile?.mkdirs()
        val workspace = GPKGWorkspace.createOrNull(file, !create, false, false) ?: return null
        var featureClass: FeatureClass? = null
        try {
            featureClass = workspace.openDataSet(TABLE_NAME) as? FeatureClass
            // Only edits create the table, with the bookmark fields and a world envelope; a read
            // of a file without the table yields null.
            if (featureClass == null && create) {
                featureClass = workspace.createFeatureClass(TABLE_NAME, FeatureBookmark.Fields.all, Geometry.Type.POLYGON,
                    SpatialReference.wgs84(), Envelope.world(), false, false, false)
            }
            return featureClass?.let(block)
        } finally {
            // The feature class is disposed before its workspace, even when block throws.
            featureClass?.dispose()
            workspace.dispose()
        }
    }

    private companion object {
        const val FILE_NAME = "bookmarks.gpkg"
        const val TABLE_NAME = "extent_bookmarks"
    }
}
