/*
 * Connects the print button to SavePdfInteractor. The bound view receives either the PDF or a
 * failure message, and is always told to restore its map.
 */
package com.zenvozo.carrymap.print.presenter

import android.widget.RelativeLayout
import com.zenvozo.carrymap.R
import com.zenvozo.carrymap.print.interactor.SavePdfInteractor
import com.zenvozo.carrymap.print.view.IPrintMapView
import com.zenvozo.repo.resources.ResourceRepository

class PrintMapPresenter(
    private val interactor: SavePdfInteractor,
    private val resourceRepository: ResourceRepository
) {
    private var view: IPrintMapView? = null

    fun bindView(view: IPrintMapView) {
        this.view = view
    }

    fun unbindView() {
        view = null
    }

    /** Prints the map view to a PDF and sends it on; the map is restored once it is drawn. */
    fun onPrintButtonClick(mapView: RelativeLayout?) {
        if (mapView == null) {
            view?.restoreMap()
            return
        }
        interactor.savePdf(mapView) { file ->
            val view = view ?: return@savePdf
            if (file != null) {
                view.sendPrintFile(file)
            } else {
                view.showMessage(
                    resourceRepository.getString(R.string.header_attention),
                    resourceRepository.getString(R.string.msg_print_map_failed)
                )
            }
        }
        // savePdf draws the map before it returns, so the map can be restored right away while the
        // file is still being written in the background.
        view?.restoreMap()
    }
}
