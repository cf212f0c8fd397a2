/*
 * Picks the library tab to open at start: an imported kmz, kml, zip, gpx or gpkg file selects
 * DATA, or else a first load selects the first-session tab. Each read resets both flags, so a
 * second read returns null.
 */
@file:JvmName("CatalogTypeKt")

package com.zenvozo.cm_library

import com.zenvozo.cm_basic.CMBasic

val CMBasic.Application<*, *>.startLibraryTab: CatalogType?
    get() {
        val importedType = CMBasic.importedType
        return ((if (importedType != null && listOf("kmz", "kml", "zip", "gpx", "gpkg").contains(importedType)) CatalogType.DATA else null)
                ?: (if (CMBasic.IS_FIRST_LOAD) CMLibrary.shared.firstSessionTab else null))
                .also {
                    CMBasic.importedType = null
                    CMBasic.IS_FIRST_LOAD = false
                }
    }
