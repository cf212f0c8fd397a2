package com.zenvozo.carrymap.print

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.MapFragment
import com.zenvozo.carrymap.base.R
import com.zenvozo.cm_basic.CopyFilesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.OutputStream

/**
 * The platform's PDF writer, which Robolectric lacks (its PdfDocument natives return 0, so the document counts as
 * closed): pages are drawn into bitmaps, and writing puts out a PDF header and the page count.
 */
@Implements(PdfDocument::class)
class ShadowPdfWriter {
    val pages = mutableListOf<Bitmap>()

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888).also { pages += it }
        val page = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        page.isAccessible = true
        return page.newInstance(Canvas(bitmap), info)
    }

    @Implementation fun finishPage(page: PdfDocument.Page) {}
    @Implementation fun writeTo(out: OutputStream) = out.write("%PDF-1.4\n% ${pages.size} page\n".toByteArray())
    @Implementation fun close() {}

    companion object { var last: ShadowPdfWriter? = null }
    init { last = this }
}

/** M8: the map's dots menu prints the map to a PDF in the print folder and offers it to share. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPdfWriter::class])
class JobM8PrintMapTest {

    @Test
    fun printsAndShares() {
        AppRun.launch()
        val gpkg = CopyFilesManager.toCopy!!.defaultGPKG.destFile
        val layers = AppRun.gpkgLayers(File(gpkg, "Points"))
        val map = AppRun.launch(AppRun.mapIntent(layers))
        val controls = (map as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<MapFragment>().single().controls
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.NEGATIVE).performClick()

        // Dots menu (print, bookmark, close) -> print.
        controls.constrainedControls["DOTS"]!!.view!!.performClick()
        val line = (shadowOf(AppRun.app).latestPopupWindow.contentView as ViewGroup).getChildAt(0) as ViewGroup
        line.getChildAt(line.childCount - 3).performClick()
        AppRun.settle()

        // The map view was drawn on the page.
        val page = ShadowPdfWriter.last!!.pages.single()
        assertTrue((0 until page.width).any { page.getPixel(it, page.height / 2) != 0 })
        // The file in the print folder, under the brand's name, is offered through the app's provider.
        val chooser = shadowOf(AppRun.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", send.type)
        val name = map.getString(R.string.brand_print_pdf_name)
        assertEquals("content://${AppRun.app.packageName}.provider/cache/print/$name.pdf", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        assertTrue(File(AppRun.app.cacheDir, "print/$name.pdf").length() > 0)
    }
}
