/*
 * Customizes the catalog presenter for this app, and anything it does not handle goes to the base
 * CatalogItemsPresenter. Clicks on purchase items are logged, and purchase map items are opened in
 * the browser with device details filled into their link. BasicProjectItem items are shared
 * through a ProjectShareSource wrapping a ProjectManager. Adding a basemap starts BaseMapActivity,
 * and a swipe refresh reports success at once.
 */
package com.zenvozo.carrymap.base.core

import android.content.Intent

import com.zenvozo.ade.R
import com.zenvozo.ade.core.util.AndroidUtils
import com.zenvozo.carrymap.base.core.manager.explorer.purchase.PurchaseItem
import com.zenvozo.carrymap.base.ui.screen.main.panel.gpkg.share.domain.ProjectShareSource
import com.zenvozo.carrymap.controls.core.explorer2.item.Item
import com.zenvozo.carrymap.controls.core.state.State
import com.zenvozo.carrymap.sdk.SDK
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_cloud.DeviceInfo
import com.zenvozo.cm_cloud.DownloadedAction
import com.zenvozo.cm_library.CatalogItemsData
import com.zenvozo.cm_library.CatalogItemsPresenter
import com.zenvozo.cm_library.ItemsFragment
import com.zenvozo.cm_library_online.BaseMapActivity
import com.zenvozo.cm_project_session.ProjectManager
import com.zenvozo.cm_types.BasicProjectItem

class CarryMapCatalogItemsPresenter(view: ItemsFragment, data: CatalogItemsData) : CatalogItemsPresenter(view, data) {

    /**
     * Gives false only for DownloadedAction states and true for every other state.
     */
    override fun catalogViewNeedsStateInActions(state: State): Boolean {
        return state !is DownloadedAction
    }

    /**
     * Calls the completion synchronously with true and does no reloading of its own.
     */
    override fun catalogViewOnSwipeRefresh(completion: (Boolean) -> Unit) {
        completion(true)
    }

    override fun catalogViewOnAddBasemap() {
        val intent = Intent(SDK.getContext(), BaseMapActivity::class.java)
        // The view is nullable, so when the presenter has no view no activity is started.
        view?.startActivity(intent, R.anim.act_slide_in_left, R.anim.act_slide_out_left)
    }

    override fun onItemClick(item: Item) {
        // The event is logged before routing, so a PurchaseItem with a logEvent is logged even
        // when the click then goes to super.
        if (item is PurchaseItem) {
            item.source.logEvent?.let { CMBasic.logEvent(it) }
        }
        if (item is PurchaseItem.PurchaseMapItem) {
            openPurchaseItem(item)
        } else {
            super.onItemClick(item)
        }
    }

    override fun shareLocalFile(item: Item): Boolean {
        (item as? BasicProjectItem)?.let {
            val manager = ProjectManager(it.source)
            view?.presentShareSource(ProjectShareSource(manager, null))
            return true
        }
        return super.shareLocalFile(item)
    }

    private fun openPurchaseItem(item: PurchaseItem.PurchaseMapItem) {
        // For example, "…?id=<device_id>&m=<device_code>" gets the DeviceInfo id and model. The
        // openWebsite result is routed so an error message goes to onOpenWebsiteError and success
        // data goes to onOpenWebsite.
        val info = DeviceInfo(SDK.getContext())
        // Fill the device placeholders in the purchase link
        val url = item.url
            .replace("<device_id>", info.deviceId)
            .replace("<device_code>", info.deviceModel)
            .replace("<device_name>", "")
        val result = AndroidUtils.openWebsite(url)
        if (result.isError) {
            view?.onOpenWebsiteError(result.message)
        } else {
            view?.onOpenWebsite(result.data)
        }
    }
}
