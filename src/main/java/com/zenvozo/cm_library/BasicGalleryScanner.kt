/*
 * Base for gallery scanners that hands its item factory to the Scanner interface and can add
 * online-service entries to the first block of a block list. scanOnlineService works on a copy of
 * the given list and makes sure a first block exists. It then fills that block with one folder
 * built from every stored substrate, or with the children of a given source.
 */
package com.zenvozo.cm_library

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.controls.core.explorer2.ItemFactory
import com.zenvozo.carrymap.controls.core.explorer2.item.Item
import com.zenvozo.cm_catalog.Scanner
import com.zenvozo.cm_types.Block
import com.zenvozo.cm_types.OnlineServiceFolder
import com.zenvozo.cm_types.OnlineServiceSource
import com.zenvozo.cm_types.Substrate

abstract class BasicGalleryScanner(val factory: ItemFactory,
                                   val isNeedOnlineService: Boolean) : Scanner {

    override val itemFactory: ItemFactory
        get() = factory

    fun scanOnlineService(source: OnlineServiceSource?, blockList: ArrayList<Block>): ArrayList<Block> {
        val outputCollection = ArrayList(blockList)
        val context = ADE.getContext()
        val pointerServiceManager = SubstrateManager(context)
        val itemList = arrayListOf<Substrate>()
        // An empty list gets one new block so that index 0 below always exists.
        if (outputCollection.isEmpty()) {
            val block = Block()
            outputCollection.add(block)
        }
        try {
            if (source == null) {
                itemList.addAll(pointerServiceManager.loadDefaultItems())
                itemList.addAll(pointerServiceManager.getAllNonDefaultItems())
                val pointerFolderSource = OnlineServiceSource(itemList,
                        ADE.getString(R.string.online_service_folder_name),
                        "ONLINE_SERVICE_POINTER",
                        "ONLINE_SERVICES")
                val pointerFolderItem = OnlineServiceFolder(pointerFolderSource,
                        ADE.getString(R.string.online_service_folder_name),
                        ADE.getString(R.string.online_service_folder_desc))
                outputCollection[0].add(pointerFolderItem)
            } else {
                outputCollection[0].addAll(source.childList)
            }
        } catch (e: InterruptedException) {
            e.printStackTrace()
            // Restores the interrupt flag so code further up can still see the interruption; the
            // partly filled list is returned anyway.
            Thread.currentThread().interrupt()
        }
        return outputCollection
    }
}
