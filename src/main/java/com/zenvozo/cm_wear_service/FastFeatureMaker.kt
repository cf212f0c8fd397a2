/*
 * Creates a quick point feature at the device's location in a GeoPackage layer chosen from a
 * project item, then reports it to the wearable. The public createFastFeature picks a layer and
 * builds a StoreRow with a date-stamped default name. It then saves at once with the provider's
 * last known location, or tracks until the first fix arrives. A save commits only when every
 * visible non-nullable field has a value. On success the layer is wrapped as a legend layer and
 * passed to onCreate, and a FastFeatureCreated message is sent.
 */
package com.zenvozo.cm_wear_service

import android.content.Context
import android.location.Location

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.controls.core.explorer2.item.Item
import com.zenvozo.carrymap.controls.core.explorer2.item.ItemImpl
import com.zenvozo.carrymap.gps.LocationListener
import com.zenvozo.carrymap.gps.LocationResult
import com.zenvozo.carrymap.gps.Settings
import com.zenvozo.carrymap.gps.provider.SystemLocationProvider
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_row.GeometryInput
import com.zenvozo.cm_row.StoreRow
import com.zenvozo.cm_row.fields
import com.zenvozo.cm_types.BasicProjectItem
import com.zenvozo.cm_wear_shared.WearMessage
import com.zenvozo.cm_wear_shared.WearableMessageSender

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FastFeatureMaker(
    val context: Context,
    val project: Item,
) {

    val locationProvider = SystemLocationProvider(context, Settings())
    /**
     * This is set by the first tracked fix and never cleared, so any later tracking on the same
     * instance saves nothing.
     */
    var locationReceived = false

    /**
     * A non-null toWearableMapSource takes priority. Otherwise a BasicProjectItem project is used
     * directly, and for any other item nothing happens and onCreate is never called.
     */
    fun createFastFeature(onCreate: (LegendLayerImpl) -> Unit) {
        val nonProjectItem = project.toWearableMapSource
        if(nonProjectItem != null){
            createFastFeature(
                nonProjectItem,
                onCreate
            )
        }
        else if(project is BasicProjectItem){
            createFastFeature(
                project,
                onCreate
            )
        }
    }

    /**
     * Calls onCreate before notifying the wearable, while the ItemImpl overload does the reverse.
     */
    private fun createFastFeature(projectItem: BasicProjectItem, onCreate: (LegendLayerImpl) -> Unit) {
        val mapLayer = getFastFeatureLayer(projectItem)
        createFastFeatureImpl(mapLayer) {
            if (it) {
                val layerImpl = buildLegendLayerGPKG(mapLayer)
                onCreate(layerImpl)
                WearableMessageSender.send(context, WearMessage.FastFeatureCreated)
            }
        }
    }

    private fun createFastFeature(nonProjectItem: ItemImpl, onCreate: (LegendLayerImpl) -> Unit) {
        val mapLayer = getFastFeatureLayer(nonProjectItem)
        createFastFeatureImpl(mapLayer) {
            if (it) {
                val layerImpl = buildLegendLayerGPKG(mapLayer)
                WearableMessageSender.send(context, WearMessage.FastFeatureCreated)
                onCreate(layerImpl)
            }
        }
    }

    /**
     * onSave runs synchronously when a last known location exists. Otherwise it runs later from
     * the provider callback, and it is not called at all until a fix arrives.
     */
    private fun createFastFeatureImpl(mapLayer: GPKGMapLayer, onSave: (Boolean) -> Unit) {
        val storeRow = createStoreRow(mapLayer)
        val location = locationProvider.result?.location
        if(location != null){
            onSave(saveFastFeature(location, storeRow))
        }
        else {
            // No known location yet: track until the first fix arrives, then stop tracking.
            var listener: LocationListener? = null
            listener = object : LocationListener {
                override fun onStopTrack() {}

                override fun onStartTrack(
                    isEnableProviders: Boolean,
                    result: LocationResult?
                ) {
                }

                override fun onProviderChange(provider: String) {}

                override fun onChangeSettings() {}

                override fun onLocationLost(
                    isTracked: Boolean,
                    isEnableProviders: Boolean
                ) {
                }

                override fun onLocationChanged(result: LocationResult) {
                    // Only the first fix is used: the listener unregisters itself and stops
                    // tracking before it saves.
                    if (!locationReceived) {
                        locationReceived = true
                        listener?.let { locationProvider.removeListener(it) }
                        locationProvider.stopTrack()
                        onSave(saveFastFeature(result.location, storeRow))
                    }
                }
            }

            // The listener is added before startTrack() and requestLocation(), so it is in place
            // for any fix they produce.
            locationProvider.addListener(listener)
            locationProvider.startTrack()
            locationProvider.requestLocation()
        }
    }

    private fun saveFastFeature(
        location: Location,
        storeRow: StoreRow
    ): Boolean {
        // Wraps the fix as a WGS84 point. If the required-field check fails, false is returned and
        // nothing is written.
        val geoPoint = GeoPoint(location, SpatialReference.wgs84())
            .castToProjection(SpatialReference.wgs84())
        return if (isNecessaryFieldsFilled(storeRow)) {
            commitFastFeature(storeRow, geoPoint!!)
            true
        } else false
    }

    private fun createStoreRow(mapLayer: GPKGMapLayer): StoreRow {
        val rowData = StoreRow.InitData.WithGeometryType.FastFeature(mapLayer)
        return StoreRow(rowData).apply {
            // The default name is the localized auto-name text, a space, and the date as
            // day.month.year hours:minutes:seconds, formatted with the US locale.
            setDefaultName { date: Date ->
                SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(date).run {
                    "${ADE.getResources().getString(R.string.fast_feature_auto_name)} $this"
                }
            }
        }
    }

    private fun commitFastFeature(storeRow: StoreRow, geoPoint: GeoPoint) {
        // Builds a one-point geometry of the row's geometry type in the row's spatial reference,
        // applies it as a finished input and commits the row.
        val geometry = Geometry(storeRow.geometryType, true, false, storeRow.getSpatialReference())
        geometry.addPoint(geoPoint)
        storeRow.applyGeometry(GeometryInput.FINISH(geometry))
        storeRow.commit()
    }

    /**
     * A field blocks saving only when it is both visible and non-nullable and its value is null or
     * has empty text. Hidden or nullable fields are never checked.
     */
    private fun isNecessaryFieldsFilled(storeRow: StoreRow): Boolean {
        storeRow.fields.forEach { fromToField ->
            val value = storeRow.getValue(fromToField.field)
            if (!fromToField.field.isNullable && fromToField.field.isVisible) {
                if (value == null || value.toString() == "")
                    return false
            }
        }
        return true
    }

    /**
     * Prefers the project's recent point layer. Items that are not projects, or projects without a
     * recent layer, fall back to the default point layer.
     */
    private fun getFastFeatureLayer(lastProject: Item): GPKGMapLayer {
        if (lastProject is BasicProjectItem) {
            getRecentLayer(lastProject, Geometry.Type.POINT)?.let {
                return it
            }
        }
        return getDefaultLayer(Geometry.Type.POINT, false)
    }
}
