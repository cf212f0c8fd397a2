/*
 * Turns catalog list events into actions: opening folders, geopackages or other items, deleting,
 * and sharing. The fragment is held through a weak reference that onDestroy clears. Every view
 * call is null-safe and does nothing once the view is gone. data supplies the scanner used to open
 * folders and the view-mode flag.
 */
package com.zenvozo.cm_library

import com.zenvozo.ade.core.message.Message
import com.zenvozo.carrymap.controls.core.action.ActionHandler
import com.zenvozo.carrymap.controls.core.explorer2.item.Item
import com.zenvozo.carrymap.controls.core.explorer2.source.CloudSource
import com.zenvozo.carrymap.controls.core.explorer2.source.DeletedSource
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource
import com.zenvozo.carrymap.sdk.geodatabase.Workspace
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_catalog.CMCatalog
import com.zenvozo.cm_catalog.DataScanner
import com.zenvozo.cm_open.CMOpen
import com.zenvozo.cm_recent.RecentManager
import com.zenvozo.cm_share.IShareAccessory
import com.zenvozo.cm_share.ShareGpkgItemsLoader
import com.zenvozo.cm_share.ShareUtils
import com.zenvozo.cm_types.AGSource
import com.zenvozo.cm_types.Gpkg
import com.zenvozo.cm_types.GpkgItem
import com.zenvozo.cm_types.ShareItem
import com.zenvozo.threading.MainThread

import java.lang.ref.WeakReference

abstract class CatalogItemsPresenter(view: ItemsFragment,
                                     private val data: CatalogItemsData) : ActionHandler, CMCatalog.IViewHandler {
    private val recentManager = RecentManager()

    /**
     * Weak so the presenter does not keep a destroyed fragment alive.
     */
    private var _view: WeakReference<ItemsFragment>? = WeakReference(view)

    val view: ItemsFragment? get() = _view?.get()

    open fun onDestroy() {
        _view = null
    }

    open fun onItemClick(item: Item) {
        val itemSource = item.source

        // Checks run in order: directories, then files in view mode, which are copied instead of
        // opened, then geopackages, then the generic opener. An item that matches several checks
        // takes the first one.
        if (item.isDirectory) {
            view?.openDirectory(itemSource, data.scanner)
        } else if (data.isViewMode && itemSource is FileSource) {
            view?.copyItem(item)
        } else if (item is Gpkg) {
            openGpkg(item)
        } else {
            // Nothing is opened without an open input; START mode is passed to the controller as a
            // flag.
            val openInput = view?.openInput ?: return
            CMOpen.controller.openItem(item, openInput, openInput.mode === CMOpen.Mode.START)
        }
    }

    private fun openGpkg(item: Gpkg) {
        val gpkg = item.source

        if (gpkg.file.exists()) {
            // A new DataScanner built from the current scanner's item factory lists the geopackage
            // contents.
            val scanner = DataScanner(data.scanner.itemFactory)
            view?.openDirectory(gpkg, scanner)
        } else {
            val message = Message(R.string.header_sorry, R.string.msg_open_failed)
            view?.dialogsController?.showMessage(message, null, null)
        }
    }

    fun onDeleteItem(deleteItem: Item): Boolean {
        Workspace.clearWorkspace(false)

        // Throws ClassCastException when the source is not a DeletedSource; in every other case
        // the method returns true, even when delete fails.
        val itemSource = deleteItem.source as DeletedSource

        //If file or folder deleted
        if (itemSource.delete()) {
            view?.sendDeleteBroadcast(deleteItem)
            recentManager.delete(deleteItem)

            //If deleted item is child of current opened directory then remove it from list
            if ((view?.collection ?: emptyList()).contains(deleteItem)) {
                view?.removeListItem()
                view?.checkCheckedItems()
                return true
            }

            // With a gallery scanner, an item that still exists in the cloud after delete stays in
            // the list and is only redrawn.
            if (CMLibrary.shared.galleryScannerClazz.isInstance(data.scanner)) {
                if (itemSource as? CloudSource != null && itemSource.existsCloud()) {
                    view?.logEvent("library_gallery_delete_map")
                    view?.invalidateView(deleteItem)
                    view?.checkCheckedItems()
                    return true
                }
            }

            // Fallback for an item that was neither in the open directory's collection nor kept as
            // a cloud item.
            view?.removeItem(deleteItem)
            view?.updateListAdapter()
            view?.checkCheckedItems()
        }
        return true
    }

    fun onShareItemClicked(item: Item) {
        val itemSource = item.source

        when {
            item.isDirectory && itemSource is AGSource -> view?.onSharePointer(item)
            item is ShareItem -> {
                when (item.shareType) {
                    "pointer" -> {
                        view?.onSharePointer(item)
                    }
                    "gpkg" -> {
                        // Layers are loaded on a new thread, and the dialog is posted back to the
                        // main thread, where view is read again and may be null by then.
                        Thread(Runnable {
                            val layer = GPKGMapLayer((item as ShareItem).source.pointer)
                            val collection = ShareGpkgItemsLoader().loadShareItems(layer)

                            MainThread.getInstance().post({
                                view?.showShareGPKGDialog(item as GpkgItem, collection, layer)
                            })
                        }).start()
                    }

                    "file" -> {
                        view?.onShareFile(item)
                    }
                }
            }
        }
    }

    open fun shareLocalFile(item: Item): Boolean {
        val view = view ?: return false

        try {
            val file = (item.source as FileSource).file
            // Any exception, such as a source that is not a FileSource, a null file or a view that
            // is not an IShareAccessory, makes this return false.
            ShareUtils.exportAsCopy(file!!, view as IShareAccessory, CMOpen.controller.executor)
            return true

        } catch (e: Exception) {

            return false
        }

    }
}
