/*
 * Lists the export formats with their file extensions; Shape has an empty extension and is marked
 * as a directory, unlike the single-file formats.
 */
package com.zenvozo.cm_share

import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import java.util.concurrent.Executor

sealed class ExportType constructor(val ext: String, val isDir: Boolean) {

    class GPKG(val executor: Executor?) : ExportType("gpkg", false)

    class KMZ(val executor: Executor?) : ExportType("kmz", false)

    class GPX(
        val fields: GPXFields,
        val getLayer: () -> GPKGMapLayer?
    ) : ExportType("gpx", false)

    class Shape : ExportType("", true)

}
