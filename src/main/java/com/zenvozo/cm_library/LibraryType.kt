/*
 * Two library modes, each tied to its own item factory on the shared CMLibrary and to an ordered
 * list of catalog types.
 */
package com.zenvozo.cm_library

import com.zenvozo.carrymap.controls.core.explorer2.ItemFactory
import com.zenvozo.cm_cloud.Cloud

enum class LibraryType
{
    MAIN,
    ADD_DATA;

    // properties

    val mapsFactory: ItemFactory
        get()
        {
            return when (this)
            {
                MAIN ->     CMLibrary.shared.mainFactory
                ADD_DATA -> CMLibrary.shared.addFactory
            }
        }

    val catalogs: List<CatalogType>
        get()
        {
            return when (this)
            {
                MAIN -> {
                    val result = mutableListOf<CatalogType>()

                    // MAIN puts GALLERY first only when the cloud catalog manager has a cloud, and
                    // otherwise lists just MAPS and DATA. ADD_DATA always lists all three.
                    if (Cloud.observable.catalogManager.cloud != null)
                        result.add(CatalogType.GALLERY)

                    result.add(CatalogType.MAPS)
                    result.add(CatalogType.DATA)
                    result
                }
                ADD_DATA -> listOf(CatalogType.GALLERY, CatalogType.MAPS, CatalogType.DATA)
            }
        }
}
