/*
 * Keeps graphic notes in a GeoPackage file inside a project directory, with one feature class for
 * each GraphicNote type. getLayers opens the file. It opens or creates each type's feature class
 * and gives its layer the shared reference scale and a StoredSymbolAssigner that reads the symbol
 * field. It saves each layer through LayerSerializer and then disposes the workspace.
 * graphicNoteInteractorSave runs on a single background thread and picks the feature class whose
 * name matches the note type. It inserts the projected geometry, a UTC creation time and the
 * serialized symbol, and posts the outcome to the main looper. The two notification methods only
 * forward start and finish events.
 */
package com.zenvozo.graphic_notes

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.zenvozo.carrymap.sdk.carto.FeatureLayer
import com.zenvozo.carrymap.sdk.carto.LayerSerializer
import com.zenvozo.carrymap.sdk.carto.ShapeRenderer
import com.zenvozo.carrymap.sdk.carto.StoredSymbolAssigner
import com.zenvozo.carrymap.sdk.display.Symbol
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass
import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.carrymap.sdk.geodatabase.GPKGWorkspace
import com.zenvozo.carrymap.sdk.geodatabase.Workspace
import com.zenvozo.carrymap.sdk.geometry.Envelope
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.SpatialReference

import java.io.File
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class GraphicNoteInteractor : IGraphicNoteInteractor {

    /**
     * One worker thread runs the saves of this interactor one after another, so they never
     * overlap.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Returns null if any GraphicNote type has no feature class or if anything throws; the finally
     * block disposes the workspace on every path, including the early return inside the loop.
     */
    fun getLayers(file: File): ArrayList<FeatureLayer>? {
        var workspace: GPKGWorkspace? = null
        return try {
            workspace = GPKGWorkspace(file, false, false, false)
            val names = workspace.dataSetNames
            val list = arrayListOf<FeatureLayer>()
            for (it in GraphicNote.values()) {
                // A single missing type discards the whole list instead of returning a partial
                // one.
                list.add(getLayer(workspace, names.toList(), it) ?: return null)
            }
            list
        } catch (e: Exception) {
            null
        } finally {
            workspace?.dispose()
        }
    }

    private fun getLayer(ws: Workspace, datasetNames: List<String>, type: GraphicNote): FeatureLayer? {
        val datasetName = type.datasetName
        // A dataset that is not yet in the file is created with the note schema; an existing one
        // is opened, and the cast gives null if opening yields nothing.
        val fc = if (!datasetNames.contains(datasetName)) {
            createFeatureClass(ws, datasetName, type.geometryType)
        } else
            ws.openDataSet(datasetName) as FeatureClass?

        if (fc == null) return null

        val layer = LayerSerializer.obtain(fc)
        layer.referenceScale = GraphicNote.referenceScale
        val renderer = layer.getRenderer(ShapeRenderer::class.java)
        val valueAssigner = StoredSymbolAssigner()
        valueAssigner.symbolField = GraphicNote.Fields.symbol.name
        // With no ShapeRenderer on the layer, the assigner is skipped but the layer is still saved
        // below.
        renderer?.symbolAssigner = valueAssigner
        LayerSerializer.save(layer)
        return layer
    }

    /**
     * Schema: object id, shape, creation_date and symbol fields, WGS84 coordinates and a world
     * envelope.
     */
    private fun createFeatureClass(workspace: Workspace, datasetName: String, geometryType: Geometry.Type): FeatureClass {
        return workspace.createFeatureClass(
            datasetName,
            arrayOf(
                Field.OID,
                Field.SHAPE,
                GraphicNote.Fields.creation_date,
                GraphicNote.Fields.symbol
            ),
            geometryType,
            SpatialReference.wgs84(),
            Envelope.world(),
            true,
            false,
            false
        )
    }

    override fun graphicNoteInteractorPostDidStartCreateNotification(type: GraphicNote) {
        Notifications.GRAPHIC_NOTES_DID_START().send(type)
    }

    override fun graphicNoteInteractorPostDidFinishCreateNotification(type: GraphicNote, didCreate: Boolean) {
        Notifications.GRAPHIC_NOTES_DID_FINISH().send(Notifications.GRAPHIC_NOTES_DID_FINISH.Info(type, didCreate))
    }

    override fun graphicNoteInteractorSave(
        dir: File,
        type: GraphicNote,
        geometry: Geometry,
        symbol: Symbol,
        completion: ((success: Boolean) -> Unit)?
    ) {
        // Every exit from this block posts completion on the main looper, so callers can touch UI
        // from it.
        executor.submit {
            var target: FeatureClass? = null
            // Same file name that GraphicNoteLayer.create uses, so a saved note lands in the file
            // that the layer draws.
            val layers = getLayers(File(dir, ".graphic_notes.gpkg"))
            if (layers != null) {
                for (layer in layers) {
                    if (layer.featureClass.name == type.datasetName) {
                        target = layer.featureClass
                        break
                    }
                }
            }

            // An unreadable file or no class named after the type's dataset gives
            // completion(false).
            if (target == null) {
                Handler(Looper.getMainLooper()).post { completion?.invoke(false) }
                return@submit
            }

            val target1 = target!!
            // The geometry is reprojected into the class's spatial reference, which is WGS84 when
            // the class was created by this code.
            val projected = geometry.castToProjection(target1.spatialReference)
            val valueBytes = symbol.saveWithTypeInfo().toByteArray()

            val values = hashMapOf<Any, Any?>().also {
                // Z values are adjusted to match whether the class stores Z.
                it[target1.fieldShape] = projected.hasZsUpdate(target1.hasZs)
                it[GraphicNote.Fields.creation_date] = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                // The symbol is stored as bytes with its type info; the StoredSymbolAssigner set
                // up in getLayer reads this field to draw each note.
                it[GraphicNote.Fields.symbol] = valueBytes
            }

            try {
                // A failed insert is caught and reported as completion(false).
                val objectId = target1.insert(values)
                Log.e("GraphicNoteInteractor", "graphicNoteInteractorSave: oid = $objectId")
                Handler(Looper.getMainLooper()).post { completion?.invoke(true) }
            } catch (e: Exception) {
                e.printStackTrace()
                Handler(Looper.getMainLooper()).post { completion?.invoke(false) }
            }
        }
    }
}
