/*
 * Holds the image resource IDs, item factories and default service values for the app's file
 * types, and turns a file path into an item. It is reached through one process-wide instance.
 * `shared` is lateinit, so it must be assigned before any code reads it, or Kotlin throws
 * `UninitializedPropertyAccessException`.
 */
package com.zenvozo.cm_types

import com.zenvozo.ade.core.util.file.FileUtils
import com.zenvozo.carrymap.controls.core.explorer2.ItemFactory
import com.zenvozo.carrymap.controls.core.explorer2.item.Item
import com.zenvozo.carrymap.controls.core.explorer2.source.SourceImpl

class CMTypes(val images: Images, val factories: Factories, val defaultServices: DefaultServices) {

    companion object {
        @JvmStatic
        lateinit var shared: CMTypes
    }

    data class Images (
        val projectRID: Int,
        val cmfRID: Int
    ) {
    
    }

    enum class InvalidCmfType {
        DEVICE_ID,
        KEY
    }

    class Factories(
        val global: ItemFactory,
        val maps: ItemFactory,
        val allProjects: ItemFactory,
        val myProjects: ItemFactory,
        val autosavedProjects: ItemFactory,
        val data: ItemFactory,
        val kmzShape: ItemFactory,
        val gpkg: ItemFactory,
    )  {
    }

    class DefaultServices(
        val substrate_url: Int,
        val substrate_thumbnail: Int,
        val substrate_info: Int
    ){ }

    /**
     * Takes the type from the path's extension and builds a source from the path and that type. It
     * then asks an `ItemFactory` built from the global factory to create the item. Any exception
     * thrown along the way is swallowed and reported as null.
     */
    fun getItem(filePath: String): Item? {
        try {
            val type = FileUtils.getExtension(filePath)
            val source = SourceImpl(filePath, type)
            return ItemFactory(factories.global).build(source)
        }
        catch (e: Exception) {
            return null
        }
    }

}
