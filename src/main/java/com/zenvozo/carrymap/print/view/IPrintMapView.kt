package com.zenvozo.carrymap.print.view

import java.io.File

interface IPrintMapView {
    /** Hands the printed PDF on, e.g. to share it. */
    fun sendPrintFile(file: File)

    fun showMessage(title: String?, description: String?)

    /** Printing is over: what was hidden for the page can be shown again. */
    fun restoreMap()
}
