package com.zenvozo.carrymap.controls

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.caverock.androidsvg.SVG as SvgDocument
import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.sdk.util.SDKUtils

/**
 * An image of the controls: a ready drawable, or an SVG icon drawn at a size in millimetres.
 */
sealed class DEImageSource {

    /** The image as a drawable of sizePx × sizePx pixels. */
    abstract fun toDrawable(sizePx: Int): Drawable

    class DRAWABLE(val drawable: Drawable) : DEImageSource() {
        override fun toDrawable(sizePx: Int): Drawable = drawable
    }

    /**
     * The SVG's longer side is drawn sizeMm long, centred, turned by angle degrees. A tint paints
     * every drawn pixel in that colour; without one the SVG keeps its own colours.
     */
    data class SVG(val svg: RawSvg, val sizeMm: Double, val tint: Int?, val angle: Double? = null) : DEImageSource() {
        override fun toDrawable(sizePx: Int): Drawable {
            val side = Math.max(sizePx, 1)
            val bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val box = svg.boundRect
            val longer = Math.max(box.width(), box.height())
            if (longer > 0) {
                val scale = mmToPx(sizeMm) / longer
                val width = box.width() * scale
                val height = box.height() * scale
                val left = (side - width) / 2
                val top = (side - height) / 2
                angle?.let { canvas.rotate(it.toFloat(), side / 2f, side / 2f) }
                svg.document.renderToCanvas(canvas, RectF(left, top, left + width, top + height))
            }
            tint?.let { canvas.drawColor(it, PorterDuff.Mode.SRC_IN) }
            return BitmapDrawable(ADE.getResources(), bitmap)
        }
    }

    /** An SVG document read from a raw resource. */
    class RawSvg(val document: SvgDocument) {
        /** The document's view box, or its width and height when it has none. */
        val boundRect: RectF
            get() = document.documentViewBox
                ?: RectF(0f, 0f, document.documentWidth, document.documentHeight)
    }

    companion object {
        private val svgCache = HashMap<Int, RawSvg>()

        @JvmStatic
        fun mmToPx(mm: Double): Int = SDKUtils.mmToPx(mm)

        /** Each raw resource is parsed once. */
        @JvmStatic
        fun createSvg(rawId: Int): RawSvg = synchronized(svgCache) {
            svgCache.getOrPut(rawId) { RawSvg(SvgDocument.getFromResource(ADE.getResources(), rawId)) }
        }
    }
}
