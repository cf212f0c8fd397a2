/*
 * Exposes an MBTiles file as an explorer item that can be shared, previewed and added to the map
 * as a layer. A tile service is opened lazily on the file path and cached. It counts as usable
 * only with a nonzero handle, a valid flag and positive tile sizes. The preview asks that service
 * for an image of its full extent, retrying before it falls back to a bundled image.
 * `createLayers` builds a layer only if the service passes the same check.
 */
package com.zenvozo.cm_types

import android.graphics.Bitmap

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.util.bitmap.BitmapSize
import com.zenvozo.ade.core.util.bitmap.BitmapUtils
import com.zenvozo.carrymap.controls.core.explorer2.ItemBuilder
import com.zenvozo.carrymap.controls.core.explorer2.item.ItemImpl
import com.zenvozo.carrymap.controls.core.explorer2.item.LayerItem
import com.zenvozo.carrymap.controls.core.explorer2.item.Preview
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource
import com.zenvozo.carrymap.controls.core.explorer2.source.Source
import com.zenvozo.carrymap.controls.core.legend2.LegendLayer
import com.zenvozo.carrymap.sdk.SDK
import com.zenvozo.carrymap.sdk.SDKObservable
import com.zenvozo.carrymap.sdk.common.TrackCancel
import com.zenvozo.carrymap.sdk.services.mapboxtile.MapboxTileService
import com.zenvozo.carrymap.sdk.services.mapboxtile.MapboxTilesMapLayer
import com.zenvozo.cm_basic.LegendLayerImpl

import java.io.File
import java.io.IOException
import java.util.HashMap

class MBTilesItem(source: Source): ItemImpl(source), ShareItem, LayerItem {

    override val source: FileSource
        get() = super.source as FileSource

    val file: File
        get() = this.source.file

    /**
     * Set on first access and never reset, so a service that fails validation is kept and
     * re-checked on later calls rather than reopened.
     */
    private var _service: MapboxTileService? = null
    private val service: MapboxTileService?
        get() {
            var s = _service
            if (s == null) {
                val path = file.absolutePath
                s = MapboxTileService(path)
                _service = s
            }
            return s
        }

    /**
     * Returns null as soon as any check fails. For example, a service with tileWidth 256 and
     * tileHeight 0 is rejected.
     */
    private val validService: MapboxTileService?
        get() {
            val service = this.service ?: return null

            if (service.handle == 0L)
                return null

            if (!(service.isValid && service.tileWidth > 0 && service.tileHeight > 0))
                return null

            return service
        }

    @Throws(Exception::class)
    private fun loadPreviewImpl(width: Int, height: Int): Preview {
        // A missing or invalid service becomes an exception here, so `loadPreview` counts it as
        // one failed attempt.
        val service = this.validService?.toImageService(1.0) ?: throw Exception()

        val extent = service.fullExtent
        val trackCancel = TrackCancel()
        val bitmap = service.requestImage(
            extent,
            service.getSpatialReference(),
            SDK.getDensityDpi(),
            width,
            height,
            IntArray(0),
            HashMap(),
            arrayOf(),
            trackCancel
        )

        return Preview(bitmap, false)
    }

    override fun loadPreview(width: Int, height: Int): Preview? {
        // Runs attempts 0, 1 and 2. After a failure at 0 or 1 it sleeps one second; at 2 it stops
        // without sleeping. Three failures therefore cost about two seconds of waiting before the
        // fallback image.
        for (i in 0..2) {
            try {
                return loadPreviewImpl(width,height)
            } catch (e: Exception) {
                // ignore
            }
            if (i == 2)
                break
            try {
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                // Keeps the interrupt flag set and skips the remaining attempts, going straight to
                // the bundled image.
                Thread.currentThread().interrupt()
                break
            }
        }

        val size = BitmapSize(width, height)
        var resId = R.drawable.img_catalog_file_mbtiles

        val bitmap = BitmapUtils.decodeSampled(ADE.getResources(), resId, size)
        return Preview(bitmap, true)
    }

    override val name: CharSequence
        get () {
            val color = ADE.getColor(R.color.text_gray_light)
            return source.getSpannableName(color)
        }


    @Throws(IOException::class)
    override fun createLayers(): List<LegendLayer> {
        // Only the validity check matters here; the layer itself is opened separately from the
        // file path.
        validService
            ?: throw IOException()

        val layer = MapboxTilesMapLayer(file.absolutePath)
        // Uses the source name when the layer has none. That title goes to both the title
        // observable and the legend entry, and the item's display name becomes the description.
        val title = layer.name ?: source.name
        (layer.titleObservable as SDKObservable).accept(title, true)
        (layer.descriptionObservable as SDKObservable).accept(name.toString(), true)

        return listOf(
            LegendLayerImpl(
                source,
                layer,
                title,
                name.toString()
            )
        )

    }

    class Builder: ItemBuilder {

        override fun isSuitable(source: Source): Boolean {
            return TYPE.equals(source.type, true)
        }

        override fun build(source: Source): MBTilesItem? {
            if(!isSuitable(source))
                return null

            val fileSource = (source as? FileSource) ?: FileSource(source)
            return MBTilesItem(fileSource)
        }
    }

    override val shareType: String
        get() = "file"

    companion object {
        const val TYPE = "mbtiles"    // Mapbox tiles
    }

}
