/*
 * The companion object finds, names and creates GeoPackage map layers in the default GeoPackage
 * destination file known to CopyFilesManager. New datasets are copied from a template layer held
 * in a temporary copy of the bundled default GeoPackage. Each method opens its own GPKGWorkspace
 * and, in a finally block, calls Workspace.setGlobal(null) and disposes it, so no workspace stays
 * open between calls. getPatternName checks getDataSetNames to avoid name clashes, and
 * getGPKGMapLayer creates TEMP_GPKG_FILE through copyTempDefaultGpkgFile before reading it.
 * getFeatureClass builds an empty feature class and saves a FeatureLayer with a simple symbol
 * renderer for it.
 */
package com.zenvozo.cm_geodatabase

import android.media.MediaScannerConnection
import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.util.code.Reduction
import com.zenvozo.ade.core.util.file.FileUtils
import com.zenvozo.ade.core.util.file.data.IData
import com.zenvozo.ade.core.util.file.data.RawData
import com.zenvozo.carrymap.sdk.SDK
import com.zenvozo.carrymap.sdk.carto.FeatureLayer
import com.zenvozo.carrymap.sdk.carto.LayerSerializer
import com.zenvozo.carrymap.sdk.carto.ShapeRenderer
import com.zenvozo.carrymap.sdk.carto.SymbolAssigner
import com.zenvozo.carrymap.sdk.geodatabase.Attachments
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass
import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.carrymap.sdk.geodatabase.GPKGWorkspace
import com.zenvozo.carrymap.sdk.geodatabase.QueryFilter
import com.zenvozo.carrymap.sdk.geodatabase.Workspace
import com.zenvozo.carrymap.sdk.geometry.Envelope
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_basic.AppDirectories
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.CopyFilesManager
import com.zenvozo.cm_icons.SymbolManager
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID

class LayerManager {
    companion object {
        /**
         * Local copy of the bundled default GeoPackage. copyTempDefaultGpkgFile writes it once,
         * getGPKGMapLayer reads template layers from it, and deleteTempDefaultGpkgFile removes it.
         */
        val TEMP_GPKG_FILE: File = File(AppDirectories.temp, "temp_default_gpkg_file.gpkg")

        /**
         * Name of the field whose alias getGPKGMapLayer sets from the feature_guid_alias string.
         */
        const val FEATURE_GUID = "feature_guid"
        const val DESCRIPTION_FIELD_NAME = "Description"

        /**
         * Opens the default GeoPackage and returns a layer for the dataset whose name the default
         * GeoPackage gives for this geometry type and track flag. The layer path has the form
         * "<gpkg absolute path>/<dataset name>". Returns null when no destination file is
         * configured or the opened dataset is not a FeatureClass.
         */
        fun getDefaultGpkgMapLayer(geometryType: Geometry.Type, isTrack: Boolean): GPKGMapLayer? {
            val rid = CopyFilesManager.toCopy?.defaultGPKG?.getLayerName(geometryType, isTrack)
            with(CopyFilesManager.toCopy?.defaultGPKG?.destFile)
            {
                return if (this != null) {
                    val gpkgWorkspace = GPKGWorkspace(
                        this,
                        false,
                        false,
                        false
                    )
                    try {
                        val targetDataSet =
                            gpkgWorkspace.openDataSet(gpkgWorkspace.dataSetNames!!.find { it == rid })
                        if (targetDataSet is FeatureClass) {
                            GPKGMapLayer("${this.absolutePath}/${targetDataSet.name}")
                        } else {
                            null
                        }
                    } finally {
                        // This runs even when opening the dataset throws, so the workspace is
                        // disposed on every path.
                        Workspace.setGlobal(null)
                        gpkgWorkspace.dispose()
                    }
                } else {
                    null
                }
            }
        }

        /**
         * Walks the dataset names in the order the workspace lists them. Returns a layer for the
         * first FeatureClass whose geometry type equals the requested one, or null when no dataset
         * matches or no file is configured.
         */
        fun getAnyGpkgMapLayer(geometryType: Geometry.Type): GPKGMapLayer? {
            with(CopyFilesManager.toCopy?.defaultGPKG?.destFile) {
                if (this != null) {
                    val gpkgWorkspace = GPKGWorkspace(
                        this,
                        false,
                        false,
                        true
                    )
                    try {
                        gpkgWorkspace.dataSetNames!!.forEach {
                            val ds = gpkgWorkspace.openDataSet(it)
                            if (ds is FeatureClass && ds.geometryType == geometryType)
                                // This non-local return out of forEach still passes through the
                                // finally block, so the workspace is disposed before the layer is
                                // returned.
                                return GPKGMapLayer("${this.absolutePath}/${ds.name}")
                        }
                    } finally {
                        Workspace.setGlobal(null)
                        gpkgWorkspace.dispose()
                    }
                }
            }
            return null
        }

        /**
         * A track reuses the template's own layer name, which is an empty string when no default
         * GeoPackage is configured. Any other layer gets a fresh dated name from getPatternName.
         * In both cases the dataset is created in the app's default GeoPackage destination.
         */
        fun createNewGpkgMapLayer(geometryType: Geometry.Type, isTrack: Boolean): GPKGMapLayer {
            val rid = if (isTrack) {
                CopyFilesManager.toCopy?.defaultGPKG?.getLayerName(geometryType, isTrack) ?: ""
            } else {
                getPatternName(geometryType, isTrack)
            }

            return getGPKGMapLayer(
                SDK.context as CMBasic.Application<*, *>,
                rid,
                geometryType,
                isTrack = isTrack
            )
        }

        /**
         * The label is the type word plus "s". A track polyline gives "Tracks", a track polygon
         * gives "Polygon_tracks", and other layers give Reduction.capitalize of the enum name
         * followed by "s". The label and the date, formatted as ddMMMyyyy in the US locale, are
         * passed to the default-name string resource.
         */
        fun getPatternName(geometryType: Geometry.Type, forTrack: Boolean): String {
            val type =
                if (forTrack) {
                    when (geometryType) {
                        Geometry.Type.POINT, Geometry.Type.MULTIPOINT, Geometry.Type.EMPTY -> ""
                        Geometry.Type.POLYLINE -> "Track"
                        Geometry.Type.POLYGON -> "Polygon_track"
                    }
                } else {
                    Reduction.capitalize(geometryType.name)
                } + "s"
            // Strips any character that is not a letter or digit from the formatted date before it
            // goes into the name.
            val time = SimpleDateFormat("ddMMMyyyy", Locale.US).format(
                Calendar.getInstance().time
            ).replace("[^a-zA-Z0-9]".toRegex(), "")
            var defaultName = ADE.getString(R.string.frg_map_gpkg_layer_default_name, type, time)
            val datasetNames = getDataSetNames()
            var i = 1
            // Suffixes are tried in rising order, and the first one is _2 because i is incremented
            // before use. For example, if "X" and "X_2" already exist, the loop returns "X_3".
            while (defaultName in datasetNames) {
                defaultName = "${ADE.getString(
                    R.string.frg_map_gpkg_layer_default_name,
                    type,
                    time
                )}_${++i}"
            }

            return defaultName
        }

        /**
         * Creates a GeoPackage dataset in [destFile] from the default template layer,
         * with predefined field aliases.
         * @param app
         * @param name
         * @param destFile
         * @param isTrack
         * @see Attachments
         * @see GPKGWorkspace
         */
        fun getGPKGMapLayer(
            app: CMBasic.Application<*, *>,
            name: String,
            type: Geometry.Type,
            destFile: File = app.brandData.resourcesToCopy.defaultGPKG.destFile,
            isTrack: Boolean
        ): GPKGMapLayer {
            // The template file must exist before defaultDb opens it below.
            copyTempDefaultGpkgFile()
            var gpkgWorkspace: GPKGWorkspace? = null
            var defaultDb: GPKGWorkspace? = null
            try {
                val newPath = Reduction.join(File.separator, destFile.absolutePath, name)
                gpkgWorkspace = GPKGWorkspace(
                    destFile, false, false, true
                )

                defaultDb = GPKGWorkspace(
                    TEMP_GPKG_FILE,
                    false,
                    false,
                    false
                )
                // Opens the template layer for this type and track flag from the temporary copy.
                // If openDataSet returns null, nothing is copied and the method falls through to
                // return a layer for newPath.
                defaultDb.openDataSet(app.brandData.resourcesToCopy.defaultGPKG.getLayerName(type,isTrack))
                    ?.let {
                        return if (it is FeatureClass) {
                            // Loads the saved layer definition of the template feature class, so
                            // that it can be rebound to the copy and saved again.
                            val linkFL = LayerSerializer.load(it)

                            // Copies the template's data into gpkgWorkspace under the new name,
                            // using an empty QueryFilter. If the copy reports failure, an
                            // IOException is thrown, and the finally block still disposes both
                            // workspaces.
                            if (!Attachments(
                                    it,
                                    null
                                ).copy(
                                    gpkgWorkspace, name, QueryFilter(), null
                                )
                            ) {
                                throw IOException()
                            }

                            val fc = gpkgWorkspace.openDataSet(name)

                            // The template layer is rebound and saved only when the copy opens as
                            // a FeatureClass. An alias is skipped whenever getFieldInfo returns
                            // null for a field name the template does not have.
                            if (fc is FeatureClass) {
                                linkFL.setFeatureClass(fc)
                                linkFL.setName(name)

                                with(linkFL) {
                                    getFieldInfo("Name")?.alias =
                                        app.getString(R.string.creation_name_gpkg_alias)
                                    getFieldInfo("Description")?.alias =
                                        app.getString(R.string.creation_description_gpkg_alias)
                                    getFieldInfo("Type")?.alias =
                                        app.getString(R.string.type_alias)
                                    getFieldInfo("creation_date")?.alias =
                                        app.getString(R.string.creation_date_alias)
                                    getFieldInfo("modification_date")?.alias =
                                        app.getString(R.string.modification_date_alias)
                                    getFieldInfo(FEATURE_GUID)?.alias =
                                        app.getString(R.string.feature_guid_alias)
                                }

                                LayerSerializer.save(linkFL)
                            }
                            // Both branches return the same path. The FeatureClass check decides
                            // only whether the layer definition is saved.
                            GPKGMapLayer(newPath)
                        } else {
                            GPKGMapLayer(newPath)
                        }
                    }
                return GPKGMapLayer(newPath)
            } finally {
                Workspace.setGlobal(null)
                gpkgWorkspace?.dispose()
                defaultDb?.dispose()
            }
        }

        /**
         * Returns the dataset names of the default GeoPackage. The list is empty when no
         * destination file is configured or when the workspace reports no names. Each call also
         * asks MediaScannerConnection to scan the file's path.
         */
        fun getDataSetNames(): List<String> {
            with(CopyFilesManager.toCopy?.defaultGPKG?.destFile) {
                if (this != null) {

                    val gpkgWorkspace = GPKGWorkspace(
                        this,
                        false,
                        false,
                        true
                    )
                    try {
                        MediaScannerConnection.scanFile(
                            ADE.context,
                            arrayOf((this.absolutePath)),
                            null,
                            null
                        )
                        return gpkgWorkspace.dataSetNames?.toList() ?: ArrayList()
                    } finally {
                        Workspace.setGlobal(null)
                        gpkgWorkspace.dispose()
                    }
                }
            }
            return emptyList()
        }

        /**
         * Builds a FeatureLayer named rid for the given feature class and saves it. The layer gets
         * a random UUID under the "UID" property, a ShapeRenderer using the given symbol assigner,
         * visibility on, and the display field's name, or an empty string when no display field is
         * given.
         */
        private fun setFeatureLayer(
            featureClass: FeatureClass,
            symbolAssigner: SymbolAssigner,
            rid: String,
            displayField: Field?
        ) {
            //create FeatureLayer
            val featureLayer = FeatureLayer(rid)

            val props = featureLayer.properties
            val sr = ShapeRenderer()

            props["UID"] = UUID.randomUUID()

            sr.symbolAssigner = symbolAssigner

            featureLayer.addRenderer(sr)
            featureLayer.featureClass = featureClass
            featureLayer.isVisible = true
            featureLayer.displayField = displayField?.name ?: ""


            LayerSerializer.save(featureLayer)
        }


        /**
         * Writes the bundled default GeoPackage resource to TEMP_GPKG_FILE only when that file is
         * missing. An existing file is reused as it is until deleteTempDefaultGpkgFile removes it.
         * Nothing is written when no default GeoPackage is configured.
         */
        fun copyTempDefaultGpkgFile() {
            if (!TEMP_GPKG_FILE.exists()) {
                CopyFilesManager.toCopy?.defaultGPKG?.let {
                    val rawData: IData = RawData(it.rid)
                    FileUtils.write(rawData, TEMP_GPKG_FILE, 1024)
                }
            }
        }

        fun deleteTempDefaultGpkgFile() {
            FileUtils.deleteFile(TEMP_GPKG_FILE)
        }

        /**
         * Creates a new FeatureClass with a simple symbol renderer,
         * or returns null if a dataset with this name already exists.
         * @param name dataset name
         */
        fun getFeatureClass(
            name: String,
            gpkgWorkspace: GPKGWorkspace,
            fields: Array<Field>,
            type: Geometry.Type,
            displayField: Field?,
            inTransaction: Boolean
        ): FeatureClass? {
            // The name check reads the dataset names of the default GeoPackage through
            // getDataSetNames, which opens and disposes its own workspace.
            if (name !in (getDataSetNames())) {
                val symbolAssigner = SymbolManager().simpleSymbolAssigner(type)

                // The feature class is created with WGS84 coordinates and a world envelope, and
                // the caller's inTransaction flag is passed through unchanged.
                val featureClass = gpkgWorkspace.createFeatureClass(
                    name,
                    fields,
                    type,
                    SpatialReference.wgs84(),
                    Envelope.world(),
                    true,
                    inTransaction,
                    false
                )


                // Saves a layer definition for the new feature class under the same name, using
                // the simple symbol assigner for this geometry type.
                setFeatureLayer(featureClass!!, symbolAssigner!!, name, displayField)
                return featureClass
            } else {
                return null
            }
        }
    }
}
