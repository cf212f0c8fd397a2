/*
 * Defines the explorer item for sources whose type is "cmf2". Because the constructor is
 * protected, items come from the nested Builder. The builder wraps non-file sources in a
 * FileSource and attaches gallery info found by source name. As hooks, the item maps invalid CMF
 * types to states, supplies a CMFProtectionStorage bound to itself, and builds its default preview
 * from the brand's catalog drawable.
 */
package com.zenvozo.carrymap.base.core.manager.explorer.item

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.util.bitmap.BitmapSize
import com.zenvozo.ade.core.util.bitmap.BitmapUtils
import com.zenvozo.carrymap.base.core.Application
import com.zenvozo.carrymap.base.core.manager.explorer.state.DeviceState
import com.zenvozo.carrymap.controls.core.explorer2.ItemBuilder
import com.zenvozo.carrymap.controls.core.explorer2.item.Preview
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource
import com.zenvozo.carrymap.controls.core.explorer2.source.Source
import com.zenvozo.carrymap.controls.core.state.State
import com.zenvozo.carrymap.sdk.cmf.ProtectionStorage
import com.zenvozo.cm_types.BasicCmfItem
import com.zenvozo.cm_types.CMTypes
import com.zenvozo.cm_types.GalleryInfoModel
import com.zenvozo.cm_types.GalleryManager

open class CMItem protected constructor(source: Source) : BasicCmfItem(source) {

    override fun getInvalidState(type: CMTypes.InvalidCmfType): State? {
        return when (type) {
            // A KEY failure yields no state, while DEVICE_ID yields a DeviceState.
            CMTypes.InvalidCmfType.KEY -> null
            CMTypes.InvalidCmfType.DEVICE_ID -> DeviceState()
        }
    }

    override fun createProtectionStorage(): ProtectionStorage {
        return CMFProtectionStorage(this)
    }

    override fun createDefaultPreview(width: Int, height: Int): Preview {
        val imageSize = BitmapSize(width, height)
        // The cast assumes the ADE context is this app's Application, and any other context throws
        // ClassCastException.
        val resID = (ADE.getContext() as Application).brandData.catalog.cmfRID
        val bitmap = BitmapUtils.decodeSampled(ADE.getResources(), resID, imageSize)
        return Preview(bitmap, true)
    }

    override fun checkBeforeCreate() {}

    override fun onUpdateGalleryInfo(galleryInfoModel: GalleryInfoModel?) {
    }

    class Builder : ItemBuilder {

        private val serialVersionUID = -3654580429776973151L

        override fun isSuitable(source: Source?): Boolean {
            // The comparison ignores case, so "CMF2" matches, and a null source or type gives
            // false.
            return "cmf2".equals(source?.type, true)
        }

        override fun build(source: Source): CMItem? {
            // Repeats the check so a direct build call with an unsuitable source returns null.
            if (!isSuitable(source)) return null
            // Ensures every built item is backed by a FileSource.
            val fileSource: Source = if (source !is FileSource) FileSource(source) else source
            val item = CMItem(fileSource)
            // Gallery info is set only when GalleryManager has an entry for the name.
            GalleryManager.get(item.source.name)?.let {
                item.galleryInfo = it
            }
            return item
        }
    }
}
