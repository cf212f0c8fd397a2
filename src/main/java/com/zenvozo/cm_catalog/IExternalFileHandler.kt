/*
 * Supplies the open mode, an optional directory and the accepted file types for external files,
 * and receives the chosen type with the fragment when done.
 */
package com.zenvozo.cm_catalog

import com.zenvozo.cm_basic.BasicFileType
import com.zenvozo.cm_open.CMOpen

import java.io.File

interface IExternalFileHandler {

    fun getOpenMode() : CMOpen.Mode
    fun getDirectory() : File?
    fun getSuitableTypes() : Set<BasicFileType>

    fun onFinish (fileType : BasicFileType, fragment : CatalogFragment)

}
