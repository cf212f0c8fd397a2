/*
 * Backs the editable layers list with data and actions: it lists GPKG layers of one geometry type
 * from a weakly held legend layers repository, validates layer names, creates new layers and
 * checks storage write permission. Layer creation runs on a single background thread and its
 * result always returns through a completion posted to the main thread. After creation,
 * getLegendLayer swaps the new legend layer for an equal one already in the repository, so a layer
 * that is already loaded is reused.
 */
package com.zenvozo.cm_editable_layers_list

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper

import androidx.core.app.ActivityCompat

import com.zenvozo.ade.core.validation.validator.Result
import com.zenvozo.carrymap.controls.core.explorer2.source.DeletedSource
import com.zenvozo.carrymap.controls.core.explorer2.source.SourceImpl
import com.zenvozo.carrymap.sdk.SDK
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.ILegendLayersRepository
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_basic.PermissionsPresenter
import com.zenvozo.cm_geodatabase.FeatureClassNameValidator
import com.zenvozo.cm_geodatabase.LayerManager
import com.zenvozo.cm_recent.RecentManager
import com.zenvozo.cm_types.GpkgItem

import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Editable layers list interactor
 */
class EditableLayersListInteractor :
    IEditableLayersListInteractor {

    /**
     * Repository
     */
    var legendLayersRepository: WeakReference<ILegendLayersRepository>? = null

    /**
     * Validator
     */
    val validator = FeatureClassNameValidator()

    /**
     * Executor
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Get legend layer
     */
    private fun getLegendLayer(
        legendLayer: LegendLayerImpl,
        legendLayers: List<LegendLayerImpl>
    ): LegendLayerImpl {
        // return@forEach only skips the current entry; entries with no map layer, or whose
        // DeletedSource reports it no longer exists, are never matched.
        legendLayers.forEach {
            if (it.mapLayer != null) {
                if ((it.source as? DeletedSource)?.exists() == false) {
                    return@forEach
                }
                if (legendLayer == it) {
                    // On a match the new layer's map layer is disposed and the existing entry
                    // returned; with no match the new layer comes back unchanged.
                    legendLayer.mapLayer?.dispose()
                    return it
                }
            }
        }
        return legendLayer
    }

    /**
     * Get layers
     */
    override fun editableLayersListInteractorGetLayers(
        geometryType: Geometry.Type
    ): List<GPKGMapLayer> {
        val result = ArrayList<GPKGMapLayer>()
        // A collected repository or a null layer list yields an empty result.
        val repository = this.legendLayersRepository?.get() ?: return emptyList()
        val legendLayers = repository.legendLayers ?: return emptyList()
        for (layer in legendLayers) {
            // Layers that are not GPKG, or whose geometry type differs, are skipped.
            val mapLayer = layer.mapLayer as? GPKGMapLayer ?: continue
            if (mapLayer.featureClass.geometryType != geometryType) continue
            result.add(mapLayer)
        }
        return result
    }

    /**
     * Check
     */
    override fun editableLayersListInteractorCheck(layerName: String): Result {
        return validator.validate(layerName)
    }

    /**
     * Create new layer
     */
    override fun editableLayersListInteractorCreateNewLayer(
        layerName: String,
        geometryType: Geometry.Type,
        isTrack: Boolean,
        completion: (legendLayer: LegendLayerImpl?) -> Unit
    ) {
        // The single-thread executor runs creation requests one at a time in submission order.
        executor.submit {
            var result: LegendLayerImpl?
            try {
                // This cast, a creation failure or an empty createLayers list all throw, and the
                // catch turns each into a null result.
                val application = SDK.context as CMBasic.Application<*, *>
                val mapLayer =
                    LayerManager.getGPKGMapLayer(
                        application,
                        layerName,
                        geometryType,
                        isTrack = isTrack
                    )
                val source = SourceImpl(mapLayer.source, mapLayer.type)
                val item = GpkgItem.Builder().build(source)
                // The item is recorded as recent before its layers are created.
                RecentManager().put(item)
                val newLegendLayer = item.createLayers()[0] as LegendLayerImpl
                val legendLayers =
                    legendLayersRepository?.get()?.legendLayers ?: emptyList()
                result = getLegendLayer(newLegendLayer, legendLayers)
            } catch (e: Exception) {
                result = null
            }
            val handler = Handler(Looper.getMainLooper())
            // The completion runs on the main thread for both success and null results.
            handler.post {
                completion(result)
            }
        }
    }

    /**
     * Has write permissions
     */
    override fun editableLayersListInteractorHasWritePermissions(activity: Activity?): Boolean {
        // A null activity reports no permission.
        activity ?: return false
        // When write access is not needed, permission counts as granted without asking the system.
        if (!PermissionsPresenter.needsToWriteExternalStorage(activity))
            return true
        return ActivityCompat.checkSelfPermission(
            activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }
}
