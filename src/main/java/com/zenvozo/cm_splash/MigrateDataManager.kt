/*
 * Upgrades the user's default GeoPackage against a template that
 * LayerManager.copyTempDefaultGpkgFile places at LayerManager.TEMP_GPKG_FILE. The work runs on a
 * serial background thread, and completion is reported on the main thread. The private migrateData
 * opens both packages. Only when CMBasic.IS_VERSION_UPDATED is set does it migrate settings, add a
 * missing stop-date field to the line layer and merge unique-value symbol entries. It then copies
 * the template's feature_guid field into shared datasets that lack it. Errors are printed rather
 * than propagated, and both workspaces are disposed in a finally block.
 */
package com.zenvozo.cm_splash

import com.zenvozo.carrymap.sdk.carto.FeatureLegend
import com.zenvozo.carrymap.sdk.carto.LayerSerializer
import com.zenvozo.carrymap.sdk.carto.ShapeRenderer
import com.zenvozo.carrymap.sdk.carto.SymbolAssigner
import com.zenvozo.carrymap.sdk.carto.UniqueValueSymbolAssigner
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass
import com.zenvozo.carrymap.sdk.geodatabase.GPKGWorkspace
import com.zenvozo.carrymap.sdk.geodatabase.Workspace
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_geodatabase.LayerManager
import com.zenvozo.threading.MainThread
import com.zenvozo.threading.SerialBackgroundThread

class MigrateDataManager {
    /**
     * Exceptions from the migration are caught and printed, so completion is posted to the main
     * thread whether or not the migration succeeded; because the work goes through the serial
     * background thread, it runs after any task posted there earlier.
     */
    fun migrateData(app: CMBasic.Application<*, *>, completion: () -> Unit) {
        val serialBackgroundThread = SerialBackgroundThread.getInstance()
        serialBackgroundThread.post {
            try {
                migrateData(app)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            MainThread.getInstance().post {
                completion()
            }
        }
    }

    private fun migrateData(app: CMBasic.Application<*, *>) {
        // For updating data from previous versions of the application.

        LayerManager.copyTempDefaultGpkgFile()

        // Both workspaces are declared outside the try so the finally block can dispose whichever
        // ones were actually opened.
        var resourceDefaultGpkgWorkspace: GPKGWorkspace? = null

        var docDefaultGpkgWorkspace: GPKGWorkspace? = null

        val tempResourceGpkgPath = LayerManager.TEMP_GPKG_FILE
        try {
            resourceDefaultGpkgWorkspace = GPKGWorkspace(tempResourceGpkgPath, false, false, false)
            // If either package reports no dataset names, this early return still passes through
            // the finally block, so the workspaces opened so far are disposed.
            val resourceDefaultGpkgDatasetNames = resourceDefaultGpkgWorkspace.dataSetNames ?: return
            docDefaultGpkgWorkspace = GPKGWorkspace(
                app.brandData.resourcesToCopy.defaultGPKG.destFile,
                false,
                false,
                true
            )
            val docDefaultGpkgDatasetNames = docDefaultGpkgWorkspace.dataSetNames ?: return

            if (CMBasic.IS_VERSION_UPDATED) {
                // This migration must be done after a new version of the application has been installed

                app.settings.migrate()
                migrateFields(app, resourceDefaultGpkgWorkspace, docDefaultGpkgWorkspace)
                // Reverse legend is switched off while unique value symbols are merged
                val previousReverseLegend = FeatureLegend.ReverseLegend
                FeatureLegend.ReverseLegend = false
                // FeatureLegend.ReverseLegend is a global, so the try/finally restores its earlier
                // value even if merging throws.
                try {
                    migrateUniqueValueSymbols(resourceDefaultGpkgWorkspace, docDefaultGpkgWorkspace)
                } finally {
                    // Revert back to the reverse legend value
                    FeatureLegend.ReverseLegend = previousReverseLegend
                }
            }

            // Walks the template's datasets in order and only considers those that also exist in
            // the user's package.
            for (resourceDatasetName in resourceDefaultGpkgDatasetNames) {
                if (resourceDatasetName in docDefaultGpkgDatasetNames) {
                    val dsDefaultFeatureClass =
                        docDefaultGpkgWorkspace.openDataSet(resourceDatasetName) as? FeatureClass
                    if (dsDefaultFeatureClass != null) {
                        // The check runs per dataset in template order, so the first shared
                        // feature class that already has feature_guid ends the whole migration,
                        // and later datasets are left as they are.
                        val featureGuidField = dsDefaultFeatureClass.getField("feature_guid")
                        if (featureGuidField != null) {
                            // The data source already contains the feature_guid field, so the migration stops here.
                            return
                        }
                        val resourceFeatureClass = resourceDefaultGpkgWorkspace.openDataSet(resourceDatasetName) as? FeatureClass
                        val featureGuidResourceField = resourceFeatureClass?.getField("feature_guid")
                        if (featureGuidResourceField != null) {
                            // The field definition comes from the template; no values are written
                            // into existing rows here.
                            dsDefaultFeatureClass.addField(featureGuidResourceField)
                            // The layer is loaded after the field is added, and the localized
                            // alias is set on its feature_guid field info before saving; if load
                            // returns null, the field stays without an alias.
                            val flayer = LayerSerializer.load(dsDefaultFeatureClass)
                            if (flayer != null) {
                                val fieldInfo = flayer.getFieldInfo("feature_guid")
                                fieldInfo?.setAlias(app.getString(R.string.feature_guid_alias))
                                LayerSerializer.save(flayer)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Clears the global workspace before both packages are disposed, on success and
            // failure alike.
            Workspace.setGlobal(null)

            resourceDefaultGpkgWorkspace?.dispose()
            docDefaultGpkgWorkspace?.dispose()
        }
    }

    /**
     * Copies the stop-date field, named by R.string.track_stop_date, from the template's default
     * polyline layer into the user's layer when the user's layer lacks it, along with its field
     * info. It then fills each row's stop date from that row's modification-date value. Nothing
     * happens if the layer is absent from either package or the template has no such field.
     */
    private fun migrateFields(app: CMBasic.Application<*, *>, resourceWorkspace: Workspace, docWorkspace: Workspace) {
        val defaultLineGpkgLayername = app.brandData.resourcesToCopy.defaultGPKG.getLayerName(Geometry.Type.POLYLINE, true)
        val resourceDatasetNames = resourceWorkspace.dataSetNames
        if (defaultLineGpkgLayername in resourceDatasetNames) {
            val docDatasetNames = docWorkspace.dataSetNames
            if (defaultLineGpkgLayername in docDatasetNames) {
                val dsDefaultFeatureClass =
                    docWorkspace.openDataSet(defaultLineGpkgLayername) as? FeatureClass ?: return
                val resourceFeatureClass =
                    resourceWorkspace.openDataSet(defaultLineGpkgLayername) as? FeatureClass ?: return
                val stopDateFieldName = app.getString(R.string.track_stop_date)
                val stopDateField = resourceFeatureClass.getField(stopDateFieldName)
                if (stopDateField != null) {
                    if (dsDefaultFeatureClass.getField(stopDateFieldName) == null) {
                        val dsDefaultFeatureClassLayer = LayerSerializer.load(dsDefaultFeatureClass)
                        val resourceLayer = LayerSerializer.load(resourceFeatureClass)
                        dsDefaultFeatureClass.addField(stopDateField)
                        dsDefaultFeatureClassLayer.setFieldInfo(stopDateFieldName,
                            resourceLayer.getFieldInfo(stopDateFieldName))
                        LayerSerializer.save(dsDefaultFeatureClassLayer)
                        val modificationDateFieldName = app.getString(R.string.modification_date)
                        val modificationDateField = dsDefaultFeatureClass.getField(modificationDateFieldName)
                        // An exception while iterating ends the backfill silently, leaving the
                        // remaining rows without a stop date; the cursor is disposed in either
                        // case.
                        val cursor = dsDefaultFeatureClass.rows
                        try {
                            for (row in cursor) {
                                val modificationDate = row.getValue(modificationDateField)
                                dsDefaultFeatureClass.update(row.oid, stopDateField, modificationDate)
                            }
                        } catch (e: Exception) {
                            // Do nothing
                        } finally {
                            cursor.dispose()
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds unique value symbol entries that exist only in the resource GPKG
     */
    private fun migrateUniqueValueSymbols(
        resourceWorkspace: GPKGWorkspace,
        docWorkspace: GPKGWorkspace
    ) {
        // A dataset is merged only when it exists in both packages, both sides have the same
        // geometry type, both use unique-value assigners and compareFields accepts their key
        // fields.
        val resourceDatasetNames = resourceWorkspace.dataSetNames ?: return
        val docDatasetNames = docWorkspace.dataSetNames ?: return
        for (resourceDatasetName in resourceDatasetNames) {
            if (resourceDatasetName in docDatasetNames) {
                val dsDefaultFeatureClass =
                    docWorkspace.openDataSet(resourceDatasetName) as? FeatureClass
                if (dsDefaultFeatureClass != null) {
                    val resourceFeatureClass =
                        resourceWorkspace.openDataSet(resourceDatasetName) as? FeatureClass
                    if (resourceFeatureClass != null) {
                        val geometryType = dsDefaultFeatureClass.geometryType
                        val resourceGeometryType = resourceFeatureClass.geometryType
                        if (geometryType == resourceGeometryType) {
                            val flayer = LayerSerializer.load(dsDefaultFeatureClass)
                            val renderer = flayer?.getRenderer(ShapeRenderer::class.java)
                            val symbolAssigner = renderer?.symbolAssigner
                            if (symbolAssigner is UniqueValueSymbolAssigner) {
                                val resourceSymbolAssigner =
                                    getSymbolAssigner(resourceFeatureClass)
                                if (resourceSymbolAssigner is UniqueValueSymbolAssigner) {
                                    if (compareFields(
                                            symbolAssigner,
                                            resourceSymbolAssigner,
                                            dsDefaultFeatureClass,
                                            resourceFeatureClass
                                        )
                                    ) {
                                        // If fields in the source and destination are of the same type, go on
                                        // Original entries count
                                        val count = symbolAssigner.getEntryCount()
                                        // Count entries in the resource gpkg
                                        val resourceCount = resourceSymbolAssigner.getEntryCount()
                                        // Check for each resource entry
                                        for (i in 0 until resourceCount) {
                                            // Get the resource entry value
                                            val resourceValue =
                                                resourceSymbolAssigner.getEntryValue(
                                                    i
                                                )
                                            // Check whether there is such an entry in the source
                                            var existsResourceEntry = false
                                            // count was read before any entry was added, so this
                                            // loop compares only against the user's original
                                            // entries, and two equal template values would both be
                                            // appended; the scan also continues after a match.
                                            for (j in 0 until count) {
                                                // Get the original entry value
                                                val value = symbolAssigner.getEntryValue(j)
                                                if (value == resourceValue) {
                                                    existsResourceEntry = true
                                                }
                                            }
                                            // Add resource entry if it does not exist in the source
                                            if (!existsResourceEntry) {
                                                // Add resource entry to the symbol assigner
                                                symbolAssigner.addEntry(
                                                    resourceSymbolAssigner.getEntryName(i),
                                                    resourceSymbolAssigner.getEntrySymbol(i)
                                                )
                                                // Add resource values to the symbol assigner
                                                symbolAssigner.addEntryValue(
                                                    symbolAssigner.getEntryCount() - 1,
                                                    0,
                                                    resourceValue
                                                )
                                            }
                                        }
                                        // Saves once per matching dataset after every template
                                        // entry is checked. For example, with user values A and B
                                        // and template values A, B and C, only C finds no match,
                                        // so it is appended at index 2 with C as its first value,
                                        // and the layer is saved with three entries.
                                        LayerSerializer.save(flayer)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the assigner of the feature class's ShapeRenderer, or null when the layer or the
     * renderer cannot be loaded; the caller checks for UniqueValueSymbolAssigner itself.
     */
    private fun getSymbolAssigner(featureClass: FeatureClass): SymbolAssigner? {
        val layer = LayerSerializer.load(featureClass)
        if (layer != null) {
            val uniqueRenderer = layer.getRenderer(ShapeRenderer::class.java)
            if (uniqueRenderer != null) {
                return uniqueRenderer.symbolAssigner
            }
        }
        return null
    }

    /**
     * Two assigners match only when they key on the same number of field names, in the same order,
     * and each field has the same type in its own feature class.
     */
    private fun compareFields(
        uniqueValueSymbolAssigner: UniqueValueSymbolAssigner,
        otherUniqueValueSymbolAssigner: UniqueValueSymbolAssigner,
        uniqueValueFeatureClass: FeatureClass,
        otherUniqueValueFeatureClass: FeatureClass
    ): Boolean {
        val fieldsCount = uniqueValueSymbolAssigner.getFieldNamesCount()
        if (fieldsCount != otherUniqueValueSymbolAssigner.getFieldNamesCount()) {
            return false
        }
        for (i in 0 until fieldsCount) {
            val fieldName = uniqueValueSymbolAssigner.getFieldName(i)
            val otherFieldName = otherUniqueValueSymbolAssigner.getFieldName(i)
            if (otherFieldName != fieldName) {
                return false
            }
            val uniqueField = uniqueValueFeatureClass.getField(fieldName)
            val valueFieldType = uniqueField?.type
            val otherField = otherUniqueValueFeatureClass.getField(fieldName)
            val otherValueFieldType = otherField?.type
            // A field missing from both classes gives null on both sides and still passes, while a
            // field missing from only one side fails the comparison.
            if (valueFieldType != otherValueFieldType) {
                return false
            }
        }
        return true
    }
}
