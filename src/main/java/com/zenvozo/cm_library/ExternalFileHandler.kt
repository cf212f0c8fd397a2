/*
 * Describes how externally added files are taken in: the accepted file types, an optional target
 * directory, and an open mode. The explorer variant points at a directory and never changes tabs,
 * while the library variant has no directory and may move the user to the tab that matches the
 * added file. Because the class is sealed, FROM_EXPLORER and FROM_LIBRARY are its only variants.
 * onFinish runs once a file has been handled: it may switch the tab and then refreshes a fragment.
 */
package com.zenvozo.cm_library

import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_basic.BasicFileType
import com.zenvozo.cm_catalog.CatalogFragment
import com.zenvozo.cm_catalog.IExternalFileHandler
import com.zenvozo.cm_open.CMOpen
import java.io.File

/**
 * Обработчик внешнего добавления файлов.
 */
sealed class ExternalFileHandler(
    val library: LibraryType,
    val catalogType: CatalogType
) : IExternalFileHandler {
    // IExternalFileHandler

    abstract override fun getDirectory(): File?

    override fun getOpenMode(): CMOpen.Mode {
        // MAIN opens files in START mode and ADD_DATA opens them in ADD mode.
        return if (library == LibraryType.MAIN)
            CMOpen.Mode.START
        else
            CMOpen.Mode.ADD
    }

    override fun onFinish(fileType: BasicFileType, fragment: CatalogFragment) {
        // Only FROM_LIBRARY can return a non-null tab, and the tab is applied only when the host
        // is a LibraryActivity.
        val catalogTypeTo: CatalogType?     = shouldSetAnotherTab(fileType)
        val nextActivity : BasicActivity<*> = fragment.castActivity as BasicActivity<*>
        // switch tab to another catalogType

        if (catalogTypeTo != null)
        {
            (nextActivity as? LibraryActivity)?.let { it.presentCatalog(catalogTypeTo) }
        }

        // refresh this or current fragment

        if (nextActivity is LibraryActivity)
        {
            // A library host refreshes whatever fragment it holds now, which can differ from the
            // fragment passed in after a tab switch; any other host refreshes the calling
            // fragment.
            val nextFragment = nextActivity.fragment

            nextFragment.refresh()
        }
        else
            fragment.refresh()
    }

    // abstract

    protected abstract fun shouldSetAnotherTab(fileType: BasicFileType): CatalogType?

    // explorer

    class FROM_EXPLORER(
        private val directoryPath: String,
        library: LibraryType,
        catalogType: CatalogType
    ) : ExternalFileHandler(library, catalogType)
    {
        override fun getDirectory(): File?
        {
            // The File is built straight from the stored path, and the path is not checked for
            // existence here.
            return File(directoryPath)
        }

        override fun getSuitableTypes(): Set<BasicFileType>
        {
            // MAPS accepts CMF2 and MB_TILES, DATA accepts the vector formats and ZIP, and GALLERY
            // accepts nothing.
            return when (catalogType)
            {
                CatalogType.MAPS -> setOf(BasicFileType.CMF2, BasicFileType.MB_TILES)

                CatalogType.DATA -> setOf(
                    BasicFileType.GPKG, BasicFileType.KML, BasicFileType.KMZ,
                    BasicFileType.GPX, BasicFileType.SHP, BasicFileType.ZIP
                )

                CatalogType.GALLERY ->      emptySet()
            }
        }

        override fun shouldSetAnotherTab(fileType: BasicFileType): CatalogType?
        {
            // Explorer imports never move to another tab.
            return null
        }
    }

    // library

    class FROM_LIBRARY(library: LibraryType, catalogType: CatalogType) :
        ExternalFileHandler(library, catalogType)
    {
        override fun getSuitableTypes(): Set<BasicFileType>
        {
            return when (library)
            {
                // MAIN also accepts MAP_PACKAGE; apart from that, the two sets are identical.
                LibraryType.MAIN -> setOf(
                    BasicFileType.MAP_PACKAGE, BasicFileType.CMF2, BasicFileType.MB_TILES,
                    BasicFileType.GPKG, BasicFileType.KML, BasicFileType.KMZ, BasicFileType.GPX,
                    BasicFileType.SHP, BasicFileType.ZIP
                )

                LibraryType.ADD_DATA -> setOf(
                    BasicFileType.CMF2, BasicFileType.MB_TILES,
                    BasicFileType.GPKG, BasicFileType.KML, BasicFileType.KMZ, BasicFileType.GPX,
                    BasicFileType.SHP, BasicFileType.ZIP
                )
            }
        }

        override fun shouldSetAnotherTab(fileType: BasicFileType): CatalogType?
        {
            val mapsTypes: List<BasicFileType> = listOf(BasicFileType.MAP_PACKAGE, BasicFileType.CMF2,
                    BasicFileType.MB_TILES)

            val dataTypes: List<BasicFileType> = listOf(BasicFileType.GPKG, BasicFileType.KML,
                    BasicFileType.KMZ, BasicFileType.GPX, BasicFileType.SHP, BasicFileType.ZIP)

            // On the DATA tab, a CMF2 file returns MAPS. On the MAPS tab, a GPX file returns DATA.
            // On the GALLERY tab, or when the type already matches the tab, the result is null.
            val result =
                if (catalogType == CatalogType.DATA && mapsTypes.contains(fileType))
                    CatalogType.MAPS
                else if (catalogType == CatalogType.MAPS && dataTypes.contains(fileType))
                    CatalogType.DATA
                else
                    null

            return result
        }

        override fun getDirectory(): File?
        {
            // The library variant supplies no directory.
            return null
        }
    }
}
