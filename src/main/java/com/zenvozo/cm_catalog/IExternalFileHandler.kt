package com.zenvozo.cm_catalog

import com.zenvozo.cm_basic.BasicFileType
import com.zenvozo.cm_open.CMOpen

import java.io.File

interface IExternalFileHandler {

    val openMode : CMOpen.Mode
    val directory : File
    /**
     * A set, so each file type appears at most once.
     */
    val suitableTypes : Set<BasicFileType>

    fun onFinish (fileType : BasicFileType, fragment : CatalogFragment)

}
