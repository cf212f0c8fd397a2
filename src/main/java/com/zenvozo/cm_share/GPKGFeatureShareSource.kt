/*
 * Exports one feature, chosen by its OID, from a GPKG map layer into a temporary file for sharing,
 * in one of four formats. shareSourceLoad loads the layer, then runs the subclass's createFile on
 * the given coroutine scope and passes the file or a failure to the completion callback. The
 * subclasses build their output under AppDirectories.temp with a name from getName, and most
 * delete a leftover file of that name first. The shared trackCancel is handed to the copy or
 * export calls so the progress UI can stop them, and oid selects the single feature in every
 * format.
 */
package com.zenvozo.cm_share

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.util.file.FileUtils
import com.zenvozo.ade.core.util.zip.ZipUtils
import com.zenvozo.carrymap.sdk.carto.FeatureLayer
import com.zenvozo.carrymap.sdk.carto.LayerSerializer
import com.zenvozo.carrymap.sdk.carto.Map
import com.zenvozo.carrymap.sdk.common.TrackCancel
import com.zenvozo.carrymap.sdk.geodatabase.Attachments
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass
import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.carrymap.sdk.geodatabase.GPKGWorkspace
import com.zenvozo.carrymap.sdk.geodatabase.QueryFilter
import com.zenvozo.carrymap.sdk.geodatabase.ShapeWorkspace
import com.zenvozo.carrymap.sdk.geodatabase.where.Expression
import com.zenvozo.carrymap.sdk.geodatabase.where.Operator
import com.zenvozo.carrymap.sdk.geodatabase.where.WhereClause
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.carrymap.sdk.gps.gpx.GPXWriter
import com.zenvozo.carrymap.sdk.kml.Kml
import com.zenvozo.cm_basic.AppDirectories
import com.zenvozo.cm_basic.BasicFileType
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.IBrandData
import com.zenvozo.web_utils.util.code.Reduction
import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The private constructor limits subclasses to the four formats nested here, each supplying its
 * caption and createFile.
 */
abstract class GPKGFeatureShareSource private constructor(
    val layer: GPKGMapLayer,
    val oid: Long,
    val scope: CoroutineScope,
) : IShareSource {

    /**
     * Holds the launched export job so shareSourceLoad can join it; it is reassigned on each call.
     */
    private var job: Job? = null
    /**
     * Shared by every export of this source and returned through getShareSourceTrackCancel, so
     * cancelling there reaches the running copy or export.
     */
    val trackCancel = TrackCancel()

    /**
     * The base name has no extension and is built from the layer name and the OID, so layer
     * "Roads" with oid 7 gives "Roads_feature_7", which is then passed with the author to
     * IBrandData.Author.getFileName.
     */
    protected fun getName(featureLayer: FeatureLayer, author: String): String {
        return IBrandData.Author.getFileName(featureLayer.name + "_feature_" + oid, author)
    }

    override fun getShareSourceProgressTitleRID(): Int {
        return R.string.msg_exporting
    }

    override fun getShareSourceTrackCancel(): TrackCancel {
        return trackCancel
    }

    /**
     * Writes the export and returns the file to share; it runs inside the launched job only after
     * the layer has loaded, and an IOException thrown here becomes the failure result.
     */
    @Throws(IOException::class)
    abstract fun createFile(author: String): File

    override fun shareSourceLoad(completion: (Result<File>) -> Unit) {
        // Loading starts before the job, and waitLoad inside the job then waits for it to finish.
        layer.load()
        // Stays null when the layer fails to load, and the completion call then turns it into a
        // failure carrying a bare IOException.
        var res: Result<File>? = null
        // Blocks the caller until the export job on the scope has finished
        runBlocking {
            job = scope.launch {
                try {
                    layer.waitLoad()
                    // A layer that did not load produces no result, and createFile is not called.
                    if (!layer.isLoad) {
                        return@launch
                    }
                    val author = CMBasic.settings.author
                    val file = createFile(author)
                    res = Result.success(file)
                } catch (e: IOException) {
                    res = Result.failure(e)
                }
            }
            job?.join()
        }
        completion(res ?: Result.failure(IOException()))
    }


    /**
     * Copies the one feature into a new GeoPackage and carries the source class's saved layer
     * properties over to the copy.
     */
    class GPKG(layer: GPKGMapLayer, oid: Long, scope: CoroutineScope) :
        GPKGFeatureShareSource(layer, oid, scope) {
        override fun getShareSourceCaption(): String {
            return ADE.getString(R.string.dlg_btn_gpkg)
        }

        @Throws(IOException::class)
        override fun createFile(author: String): File {
            val featureLayer = layer.featureLayer!!
            val featureClass = featureLayer.featureClass
            val file =
                File(
                    AppDirectories.temp,
                    getName(featureLayer, author) + ".gpkg"
                )
            // A leftover file with the same name is removed first, and if it cannot be deleted the
            // export aborts with IOException.
            if (file.exists()) {
                if (!file.delete()) {
                    throw IOException()
                }
            }

            val target =
                GPKGWorkspace(file, false, false, false)
            val attachments = Attachments(featureClass, null)
            val queryFilter = QueryFilter()
            // The filter matches OID = oid, so copy is given only the row of this feature, written
            // under the source class name.
            val whereClause =
                WhereClause(Expression(Field.OID), Operator.EQUAL, oid)
            queryFilter.setWhereClause(whereClause)
            attachments.copy(target, featureClass.name, queryFilter, trackCancel)
            // The copied class is opened by that same name so the layer properties can be
            // re-pointed to it.
            val targetDataSet = target.openDataSet(featureClass.name)
            val targetFeatureClass = targetDataSet as FeatureClass
            // If the source class has saved layer properties, they are bound to the copied class
            // and saved again; with none, the file holds only the data.
            val layerProperties = LayerSerializer.load(featureClass)
            layerProperties?.let {
                it.featureClass = targetFeatureClass
                LayerSerializer.save(it)
            }
            return file
        }
    }

    /**
     * Copies the feature into a shapefile directory, using the same OID filter as GPKG, then zips
     * that directory and returns the zip.
     */
    class SHAPE(layer: GPKGMapLayer, oid: Long, scope: CoroutineScope) :
        GPKGFeatureShareSource(layer, oid, scope) {
        override fun getShareSourceCaption(): String {
            return ADE.getString(R.string.dlg_btn_shape)
        }

        @Throws(IOException::class)
        override fun createFile(author: String): File {
            val featureLayer = layer.featureLayer!!
            val directory = File(
                AppDirectories.temp,
                getName(featureLayer, author)
            )
            if (directory.exists() && !FileUtils.deleteFile(directory)) {
                if (!directory.mkdir()) {
                    throw IOException()
                }
            }
            if (!directory.mkdir()) {
                throw IOException()
            }
            val target = ShapeWorkspace(directory)
            val featureClass = featureLayer.featureClass
            val attachments = Attachments(featureClass, null)
            val queryFilter = QueryFilter()
            val whereClause =
                WhereClause(Expression(Field.OID), Operator.EQUAL, oid)
            queryFilter.setWhereClause(whereClause)
            attachments.copy(target, featureClass.name, queryFilter, trackCancel)
            // The zip sits beside the directory in the temp folder and is named from the directory
            // name and the ZIP type's extension, joined by a dot.
            val zip = File(
                AppDirectories.temp,
                Reduction.join(
                    ".", directory.name, *arrayOf<String?>(BasicFileType.ZIP.ext)
                )
            )
            ZipUtils.zip(directory, zip)
            return zip
        }
    }

    /**
     * Writes the feature through GPXWriter, which receives fields along with the layer and oid.
     */
    class GPX(
        layer: GPKGMapLayer,
        oid: Long,
        val fields: GPXFields,
        scope: CoroutineScope,
    ) :
        GPKGFeatureShareSource(layer, oid, scope) {
        override fun getShareSourceCaption(): String {
            return ADE.getString(R.string.dlg_btn_gpx)
        }

        @Throws(IOException::class)
        override fun createFile(author: String): File {
            val featureLayer = layer.featureLayer!!
            val file =
                File(
                    AppDirectories.temp,
                    getName(featureLayer, author) + ".gpx"
                )
            if (file.exists()) {
                if (!file.delete()) {
                    throw IOException()
                }
            }
            val writer = GPXWriter(
                file.absolutePath,
                CMBasic.brandData.gpxCreatorName
            )
            // Adapts the shared TrackCancel to the writer's cancel interface, which reports
            // cancelled once trackCancel no longer reports continue; this@GPX is needed because
            // the local has the same name.
            val trackCancel: ExportGpxTask.TrackCancel = object : ExportGpxTask.TrackCancel {
                override fun isCanceled(): Boolean {
                    return !this@GPX.trackCancel.isContinue
                }
            }
            // A false return from write becomes an IOException, and dispose runs in either case.
            try {
                if (!writer.write(layer, fields, oid, trackCancel)) {
                    throw IOException()
                }
            } finally {
                writer.dispose()
            }
            return file
        }
    }

    /**
     * Exports to KMZ a temporary map that holds only this feature.
     */
    class KMZ(layer: GPKGMapLayer, oid: Long, scope: CoroutineScope) :
        GPKGFeatureShareSource(layer, oid, scope) {
        override fun getShareSourceCaption(): String {
            return ADE.getString(R.string.dlg_btn_kmz)
        }

        @Throws(IOException::class)
        override fun createFile(author: String): File {
            val featureLayer = layer.featureLayer!!
            val file = File(
                AppDirectories.temp,
                getName(featureLayer, author) + ".kmz"
            )
            if (file.exists()) {
                if (!file.delete()) {
                    throw IOException()
                }
            }
            val map = getMap(featureLayer)
            Kml.exportToKmz(file.absolutePath, map, trackCancel)
            return file
        }

        // Builds a map holding a copy of the layer restricted to this feature
        private fun getMap(featureLayer: FeatureLayer): Map {
            val map = Map()
            // The definition query is set on a copy, so the original layer's own query is left
            // untouched.
            val layer = featureLayer.copyObject() as FeatureLayer
            var delim = layer.name
            // Bytes 0 and 1 of the workspace's special characters are used as the opening and
            // closing quote around the OID field name.
            val chars: ByteArray = layer.getFeatureClass().getWorkspace().getSpecialCharacters()
            val charset: Charset = Charset.forName("US-ASCII")
            val first = String(byteArrayOf(chars[0]), charset)
            val last = String(byteArrayOf(chars[1]), charset)
            delim = layer.getFeatureClass().getFieldOID().getName()
            // The query is the quoted OID field name followed by " = " and the oid, so with oid 42
            // it ends in " = 42".
            var sql = first + delim + last
            sql += " = $oid"
            layer.setDefinitionQuery(sql)
            delim = featureLayer.getDefinitionQuery()
            delim = layer.getDefinitionQuery()
            // The map's UID property is set to the copied layer's uid, and the map is named after
            // the layer.
            map.getProperties().set("UID", layer.uid)
            map.setName(layer.name)
            map.getLayers().add(layer)
            return map
        }
    }
}
