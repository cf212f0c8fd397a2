package com.zenvozo.carrymap.print.interactor

import android.graphics.pdf.PdfDocument
import android.view.View
import com.zenvozo.carrymap.R
import com.zenvozo.carrymap.print.repo.FileRepository
import com.zenvozo.repo.resources.ResourceRepository
import com.zenvozo.threading.BackgroundThread
import com.zenvozo.threading.MainThread
import java.io.File
import java.io.FileOutputStream

/**
 * Draws a view into a one-page PDF (the page is the view's size plus a margin) and writes it to
 * the print folder under the app's file name.
 */
class SavePdfInteractor(
    private val fileRepository: FileRepository,
    private val resourceRepository: ResourceRepository
) {
    /**
     * The view is drawn at once on the calling (UI) thread; the file is written in the background,
     * then completion gets it, or null when it could not be made, on the main thread.
     */
    fun savePdf(view: View, completion: (File?) -> Unit) {
        val document = PdfDocument()
        try {
            val margin = resourceRepository.getDimenValue(R.dimen.print_map_margin).toInt()
            val pageInfo = PdfDocument.PageInfo.Builder(view.width + 2 * margin, view.height + 2 * margin, 1).create()
            val page = document.startPage(pageInfo)
            page.canvas.translate(margin.toFloat(), margin.toFloat())
            view.draw(page.canvas)
            document.finishPage(page)
        } catch (e: Exception) {
            document.close()
            completion(null)
            return
        }
        BackgroundThread.getInstance().post {
            val file = fileRepository.getFile(pdfName())
            val written = try {
                file?.let { FileOutputStream(it).use { stream -> document.writeTo(stream) } }
                file
            } catch (e: Exception) {
                null
            } finally {
                document.close()
            }
            MainThread.getInstance().post { completion(written) }
        }
    }

    private fun pdfName(): String = if (fileName.endsWith(".pdf", true)) fileName else "$fileName.pdf"

    companion object {
        private var fileName = "map"

        @JvmStatic
        fun setFileName(fileName: String) {
            this.fileName = fileName
        }
    }
}
