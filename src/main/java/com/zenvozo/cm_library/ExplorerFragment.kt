/*
 * Abstract catalog fragment that takes its Navigation from the host activity and builds an
 * external-file handler suited to that host. Search visibility, multi-choice mode and the menu
 * toggle are all read from the Navigation, so each of these calls throws unless the host activity
 * implements it.
 */
package com.zenvozo.cm_library

import android.view.Menu
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_catalog.CatalogFragment
import com.zenvozo.cm_catalog.DataScanner
import com.zenvozo.cm_catalog.IExternalFileHandler
import com.zenvozo.cm_catalog.LocalScanner

abstract class ExplorerFragment : CatalogFragment()
{
    // attributes

    val navigation : Navigation
        get()
        {
            // The activity is cast again on every access, and a host that does not implement
            // Navigation raises IllegalStateException instead of yielding null.
            return (castActivity as? Navigation) ?: throw IllegalStateException("Activity not implements Navigation.")
        }

    override fun getExternalFileHandler(): IExternalFileHandler?
    {
        val activity = castActivity as BasicActivity

        // Gallery fragments return null before any activity check, so they never get a handler.
        if (this is GalleryFragment)
            return null

        var result: IExternalFileHandler? = null

        // In a library host the handler comes from the activity's library type and this fragment's
        // catalog type; if either is null, the result stays null.
        if (activity is LibraryActivity)
        {
            val library = activity.libraryType()
            val catalogType =  activity.getCatalogTypeOfFragment(this)

            if (library != null && catalogType != null)
                result = ExternalFileHandler.FROM_LIBRARY(library, catalogType)
        }
        else if (activity is ExplorerActivity)
        {
            val source = source

            if (source != null)
            {
                // Add mode selects ADD_DATA and otherwise MAIN, which later makes getOpenMode
                // return ADD or START.
                val library = if (activity.isAddMode) LibraryType.ADD_DATA
                              else                    LibraryType.MAIN

                val scanner = this.scanner

                // The catalog type follows the scanner's class: DataScanner gives DATA,
                // LocalScanner gives MAPS, and any other scanner leaves no handler.
                val catalogType : CatalogType? = when (scanner)
                {
                    is DataScanner   -> CatalogType.DATA
                    is LocalScanner  -> CatalogType.MAPS
                    else             -> null
                }

                if (catalogType != null)
                    // The source pointer becomes the handler's directory path.
                    result = ExternalFileHandler.FROM_EXPLORER(source.pointer, library, catalogType)
            }
        }

        return result
    }

    // activity

    override fun isShowSearch(): Boolean
    {
        return navigation.isShowSearch
    }

    override fun isMultiChoiceMode(): Boolean
    {
        return navigation.isMultiChoiceMode
    }

    // implementation

    override fun setToggleOnMenu(menu: Menu)
    {
        navigation.toggle.setToggleOnMenu(menu)
    }
}
