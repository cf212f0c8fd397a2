/*
 * Packs a MapPackage into one archive file. exportFile clears a temp directory, makes a root
 * inside it and calls exportImpl. exportImpl copies every source into a directory named after the
 * caption and rewrites each source.src in place to a path inside the package. It then writes the
 * package as JSON, zips that directory into a .cmprj file and deletes the directory. The rest of
 * the file holds helpers that build legend items and map positions for the package.
 */
package com.zenvozo.cmprj

import android.graphics.Rect
import android.util.Log
import com.zenvozo.ade.core.util.file.FileUtils
import com.zenvozo.ade.core.util.zip.ZipUtils
import com.zenvozo.carrymap.sdk.SDK
import com.zenvozo.carrymap.sdk.carto.LayerSerializer
import com.zenvozo.carrymap.sdk.common.TrackCancel
import com.zenvozo.carrymap.sdk.display.DisplayTransformation
import com.zenvozo.carrymap.sdk.geodatabase.Attachments
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass
import com.zenvozo.carrymap.sdk.geodatabase.GPKGWorkspace
import com.zenvozo.carrymap.sdk.geodatabase.Table
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.map.MapState
import com.zenvozo.cm_basic.AppDirectories
import com.zenvozo.cm_basic.ShareException
import com.google.gson.GsonBuilder
import java.io.File
import java.io.IOException

@Throws(
    ShareException.CANCEL::class,
    ShareException.FAIL::class,
    ShareException.GPKG_FILE_NOT_OPEN::class,
    ShareException.GPKG_LAYER_NOT_FOUND::class,
    IOException::class,
)
/**
 * Any exception, including a cancellation found after exportImpl returns, deletes the whole root
 * and is rethrown, so a failed or cancelled export leaves no partial archive behind.
 */
fun MapPackage.exportFile(trackCancel: TrackCancel): File {
    val tempDir =
        File(AppDirectories.temp, "MapPackageExport").also {
            try {
                it.deleteRecursively()
            } catch(ex: Exception) {
                ex.printStackTrace()
            }
        }
    val root = FileUtils.alternative(tempDir)

    try {
        root.mkdir()
        val file = exportImpl(mapPackage = this, root, trackCancel)
        // exportImpl can return a file even after cancellation was requested, so the flag is
        // checked again here; the CANCEL thrown is caught just below, which deletes the root.
        if (!trackCancel.isContinue) {
            throw ShareException.CANCEL()
        }
        return file
    } catch (e: Exception) {
        Log.e("ERROR", "MapPackageFile exportFile: e = ${e.localizedMessage ?: ""}")
        try {
            root.deleteRecursively()
            Log.e("ERROR", "MapPackageFile exportFile: did remove root = ${root.absolutePath}")
        } catch (removeError: Exception) {
            Log.e("ERROR", "MapPackageFile exportFile: removeError = ${removeError.localizedMessage ?: ""}")
        }
        throw e
    }
}

@Throws(
    ShareException.CANCEL::class,
    ShareException.FAIL::class,
    ShareException.GPKG_FILE_NOT_OPEN::class,
    ShareException.GPKG_LAYER_NOT_FOUND::class,
    IOException::class,
)
/**
 * Mutates mapPackage: after it returns, each copied source's src is relative to the package
 * directory. It returns the zip file, which sits under root.
 */
private fun exportImpl(mapPackage: MapPackage, root: File, trackCancel: TrackCancel): File {
    val dirOfMap = FileUtils.alternative(File(root, mapPackage.caption).also {
        try {
            it.deleteRecursively()
            com.zenvozo.carrymap.sdk.geodatabase.Workspace.clearWorkspace(false)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    })
    dirOfMap.mkdir()

    // gpkg container path -> its copy inside the package directory
    val gpkgContainers = hashMapOf<String, File>()
    // A gpkg source path is read as "<gpkg file>/<layer name>", so its parent is the container
    // file; a path with no parent fails with IOException.
    fun getContainerDirName(gpkg: File): String = gpkg.parentFile?.name ?: throw IOException()
    fun getContainerPath(gpkg: File): String = gpkg.parentFile?.absolutePath ?: throw IOException()

    for (source in mapPackage.sources) {
        when (source.type) {
            // These types are single files copied whole, and src becomes just the copied file's
            // name.
            MapPackage.SourceType.cmf, MapPackage.SourceType.mbtiles, MapPackage.SourceType.mark -> {
                val file = File(source.src)
                val dest = FileUtils.alternative(File(dirOfMap, file.name))
                file.copyTo(dest)
                source.src = dest.name
            }
            MapPackage.SourceType.gpkg -> {
                val file = File(source.src)
                // Layers from the same gpkg share one copied container, keyed by its absolute
                // path. For example, "/data/roads.gpkg/streets" gives key "/data/roads.gpkg",
                // container dirOfMap/roads.gpkg and layer "streets", and src becomes
                // "roads.gpkg/streets".
                val key = getContainerPath(file)
                val container =
                    gpkgContainers[key] ?:
                    FileUtils.alternative(File(dirOfMap, getContainerDirName(file))).also {
                        gpkgContainers[key] = it
                    }
                val layerName = file.name

                val gpkgSource = GPKGWorkspace(File(key), false, false, true)
                // Any failure while listing data sets is reported as GPKG_FILE_NOT_OPEN, whatever
                // its cause.
                val layerNames = try {
                    gpkgSource.dataSetNames
                } catch (e: Exception) {
                    throw ShareException.GPKG_FILE_NOT_OPEN()
                }
                if (layerName !in layerNames) throw ShareException.GPKG_LAYER_NOT_FOUND()

                val possibleLayer = gpkgSource.openDataSet(layerName)
                val featureClass = possibleLayer as? FeatureClass
                    ?: throw ShareException.FAIL("cannot open source featureClass")

                // The layer's saved settings are loaded from the source feature class before the
                // copy, so they can be attached to the copy afterwards.
                val layer = LayerSerializer.load(featureClass)

                val gpkgDestination = GPKGWorkspace(container, false, false, false)

                // The attachments helper is disposed right after copying the layer into the
                // destination container.
                Attachments(possibleLayer as Table, null).let { attachments ->
                    attachments.copy(gpkgDestination, layerName, null, trackCancel)
                    attachments.dispose()
                }
                if (!trackCancel.isContinue) {
                    throw ShareException.CANCEL()
                }

                val possibleCopy = gpkgDestination.openDataSet(layerName)
                val featureClassCopy = possibleCopy as? FeatureClass
                    ?: throw ShareException.FAIL("cannot open copied featureClass")

                // A null result from load means no settings were stored, so nothing is saved for
                // the copy.
                layer?.let {
                    it.setFeatureClass(featureClassCopy)
                    LayerSerializer.save(it)
                }

                source.src = "${container.name}/$layerName"
            }
            else -> {} // skip
        }
    }

    // The JSON is written after the loop so it contains the rewritten src values; serializeNulls
    // keeps null fields as explicit entries.
    val json = File(dirOfMap, "${mapPackage.caption}.json")
    val gson = GsonBuilder().serializeNulls().setPrettyPrinting().create()
    json.writeText(gson.toJson(mapPackage))

    val resultFile = FileUtils.alternative(File(root, "${mapPackage.caption}.cmprj").also {
        try {
            it.delete()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    })

    // Adapts trackCancel to the zip utility's token, so zipping sees the same cancellation flag.
    object: ZipUtils.ICancellationToken {
        override val isContinue: Boolean get() = trackCancel.isContinue
    }.let {
        ZipUtils.zip(dirOfMap, resultFile, it)
    }

    try {
        dirOfMap.deleteRecursively()
    } catch (ex: Exception) {
        ex.printStackTrace()
    }

    return resultFile
}

/**
 * Legend items come out in reverse list order. Group layers recurse into their child layers, and
 * vector is always false.
 */
fun List<Layer>.toLegend(): List<MapPackage.LegendItem> {
    return reversed().map { layer ->
        MapPackage.LegendItem(
            name = layer.name,
            uuid = layer.uid,
            vector = false,
            show = layer.isVisible,
        ).also { item ->
            if(layer.matchType(com.zenvozo.carrymap.sdk.carto.Layer.Type.GROUP.name)){
                item.items = layer.layers.toLegend()
            }
        }
    }
}

fun MapState.getPackagePosition(): MapPackage.Position = MapPackage.Position.create(this)

/**
 * Prefers the stored current position. Otherwise it fits the stored extent to a full-screen device
 * rect and takes the centre and planar scale from that. It returns null when metadata is missing
 * or when neither a position nor an extent with a spatial reference exists.
 */
fun Workspace.getPosition(): MapPackage.Position? = metadata?.let { mapState ->
    mapState.getCurrentPosition()
        ?: mapState.getCurrentExtent()?.toEnvelope()?.let { envelope ->
            envelope.spatialReference?.let { spatialReference: SpatialReference ->
                val displayTransformation = DisplayTransformation(SDK.getDensityDpi(), spatialReference.units)
                displayTransformation.deviceRect = Rect(0, 0, SDK.getScreenWidth(), SDK.getScreenHeight())
                displayTransformation.spatialReference = spatialReference
                // The device rect, spatial reference and fitted bounds are all set before position
                // and planarScale are read, because those values are derived from them.
                displayTransformation.fittedBounds = envelope

                val position = displayTransformation.position
                MapPackage.Position(
                    x = position.x,
                    y = position.y,
                    scale = displayTransformation.planarScale,
                    coordinateSystem = MapPackage.CoordinateSystem(
                        id = spatialReference.wkId,
                        wkt = spatialReference.wkt,
                        wktExt = spatialReference.projection,
                    ),
                )
            }
        }
}
