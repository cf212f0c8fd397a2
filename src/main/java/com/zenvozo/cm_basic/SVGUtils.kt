package com.zenvozo.cm_basic

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import com.caverock.androidsvg.SVG
import com.zenvozo.ade.core.ADE
import kotlin.math.ceil

/**
 * Bitmaps of the SVG images kept as resources (drawable or raw .svg files).
 */
object SVGUtils {

    /** The image at its own size, in dp of this screen. */
    @JvmStatic
    fun getBitmap(rid: Int): Bitmap {
        val svg = SVG.getFromResource(ADE.getResources(), rid)
        val box = svg.documentViewBox
        val density = ADE.getResources().displayMetrics.density
        val width = (if (svg.documentWidth > 0) svg.documentWidth else box.width()) * density
        val height = (if (svg.documentHeight > 0) svg.documentHeight else box.height()) * density
        val bitmap = Bitmap.createBitmap(ceil(width).toInt(), ceil(height).toInt(), Bitmap.Config.ARGB_8888)
        svg.renderToCanvas(Canvas(bitmap), RectF(0f, 0f, width, height))
        return bitmap
    }
}
