/*
 * Drives a list of editable layers for one geometry type. It fills the shared accessory.uiData
 * items from the interactor, reacts to taps, and asks the weakly held view to redraw after each
 * change. Selection is an isSelected flag on each item, and callCompletion reports the first
 * selected existing layer to accessory.output. Creating a layer takes two steps: the create-new
 * tap inserts a pending New row at the top, and the Done tap validates its name, removes that row,
 * creates the layer asynchronously and inserts it as a selected Existing row. While uiData.new is
 * set, item, library and create-new taps are ignored.
 */
package com.zenvozo.cm_editable_layers_list

import android.os.Bundle

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_geodatabase.LayerManager

import java.lang.ref.WeakReference

internal class EditableLayersListPresenter(val accessory: EditableLayersList.Accessory) : IEditableLayersListViewHandler {
    /**
     * Held weakly, so every call made through it is skipped once the view is gone.
     */
    var view: WeakReference<IEditableLayersListView>? = null
    var interactor: IEditableLayersListInteractor? = null
    var router: IEditableLayersListRouter? = null

    fun reload() {
        view?.get()?.editableLayersListReload()
    }

    // Reports the first selected existing layer, or null if none is selected
    fun callCompletion() {
        // Stays null when only a pending New row is flagged, because New rows are never reported.
        var layer: GPKGMapLayer? = null
        for (item in accessory.uiData.items) {
            val data = item.layerData
            if (item.isSelected && data is EditableLayersListEntity.Item.LayerData.Existing) {
                layer = data.layer
                break
            }
        }
        accessory.output?.get()?.editableLayersListOutputLayerDidSelect(layer)
    }

    //<editor-fold desc="IEditableLayersListViewHandler">

    override fun editableLayersListViewDidLoad() {
        // With no interactor the list is empty, and each call appends to items rather than
        // replacing them.
        val layers = interactor?.editableLayersListInteractorGetLayers(accessory.geometryType) ?: emptyList()
        // Rows whose source equals this value start flagged; with no current layer this is null,
        // so only a layer whose source is also null would match.
        val file = accessory.currentLayer?.source
        accessory.uiData.items.addAll(layers.map { layer ->
            val data = EditableLayersListEntity.Item.LayerData.Existing(layer)
            EditableLayersListEntity.Item(data, layer.source == file)
        })
        reload()
    }

    /**
     * Removes the screen first, then tells the output that it was dismissed.
     */
    override fun editableLayersListViewBackDidTap() {
        router?.editableLayersListRouterPresentBack()
        accessory.output?.get()?.editableLayersListOutputDidDismiss()
    }

    override fun editableLayersListViewAddFromDataDidTap() {
        if (accessory.uiData.new != null) return
        val bundle = Bundle()
        bundle.putInt("type", accessory.geometryType.index)
        // Logs the geometry type index under "type" before opening the catalog flow.
        view?.get()?.editableLayersListFragment?.logEvent("create_object_select_library", bundle)
        CMBasic.presentFlow(EditableLayersList.CatalogFlow(accessory.geometryType, accessory.intentUpgrade))
    }

    override fun editableLayersListViewCreateNewDidTap() {
        if (accessory.uiData.new != null) return
        val interactor = this.interactor ?: return
        val activity = view?.get()?.editableLayersListFragment?.castActivity
        // Permission is checked before the list changes, so a refusal only shows an error.
        if (!interactor.editableLayersListInteractorHasWritePermissions(activity)) {
            val error = ADE.getString(R.string.msg_no_storage_permission)
            router?.editableLayersListRouterPresentErrorMessage(error)
            return
        }
        // Clears the old selection so the pending row, which is added flagged, is the only
        // selected one.
        accessory.uiData.selected?.isSelected = false

        val fileName = LayerManager.getPatternName(accessory.geometryType, accessory.type == EditableLayersList.TRACK)
        // A null pattern name gives the pending row an empty name.
        val data = EditableLayersListEntity.Item.LayerData.New(fileName ?: "")
        val item = EditableLayersListEntity.Item(data, true, false)
        // Index 0 puts the pending row at the top of the list.
        accessory.uiData.items.add(0, item)
        reload()
    }

    override fun editableLayersListItemDidClick(item: EditableLayersListEntity.Item) {
        if (accessory.uiData.new != null) return
        accessory.uiData.selected?.isSelected = false
        item.isSelected = true
        reload()
        callCompletion()
    }

    override fun editableLayersListSettingsDidClick(item: EditableLayersListEntity.Item) {
        // Only Existing rows have settings, so tapping settings on a pending New row does nothing.
        val layer = (item.layerData as? EditableLayersListEntity.Item.LayerData.Existing)?.layer
                ?: return
        router?.editableLayersListRouterPresentSettings(layer, accessory.intentUpgrade)
    }

    override fun editableLayersListDoneDidTap(text: String) {
        val data = accessory.uiData.new ?: return
        val interactor = this.interactor ?: return
        val activity = view?.get()?.editableLayersListFragment?.castActivity
        if (!interactor.editableLayersListInteractorHasWritePermissions(activity)) {
            val error = ADE.getString(R.string.msg_no_storage_permission)
            router?.editableLayersListRouterPresentErrorMessage(error)
            return
        }
        // isSelectedDone is set before validation, so it stays set when the name is rejected.
        data.isSelectedDone = true
        data.setName(text)
        // Checks data.name after setName, so the check sees the stored name.
        val result = interactor.editableLayersListInteractorCheck(data.name)
        if (!result.isValid) {
            val description = result.message?.description?.toString() ?: ADE.getString(R.string.frg_map_new_feature_layer_name_error)
            router?.editableLayersListRouterPresentErrorMessage(description)
            return
        }
        // Keeps only Existing rows, which drops the pending row before the layer is created.
        accessory.uiData.items = ArrayList(accessory.uiData.items.filter { it.layerData is EditableLayersListEntity.Item.LayerData.Existing })
        reload()
        // This spinner is hidden again either in the failure branch or in the helper's callback.
        view?.get()?.editableLayersListViewSetProgressHidden(false)
        val isTrack = when (accessory.type) {
            EditableLayersList.DEFAULT -> false
            EditableLayersList.TRACK -> true
        }
        interactor.editableLayersListInteractorCreateNewLayer(data.name, accessory.geometryType, isTrack) { legendLayerImpl ->
            val layer = legendLayerImpl?.mapLayer as? GPKGMapLayer
            if (layer == null) {
                val error = ADE.getString(R.string.msg_failed_create_layer)
                router?.editableLayersListRouterPresentErrorMessage(error)
                view?.get()?.editableLayersListViewSetProgressHidden(true)
                return@editableLayersListInteractorCreateNewLayer
            }
            val bundle = Bundle()
            bundle.putInt("type", accessory.geometryType.index)
            CMBasic.logEvent("create_object_create_new_layer", bundle)
            accessory.output?.get()?.editableLayersListOutputHelper?.editableLayersListHelperAddCreateNewResult(legendLayerImpl) {
                view?.get()?.editableLayersListViewSetProgressHidden(true)
                // An unloaded layer hides the spinner but adds no row and reports nothing.
                if (!layer.isLoad) return@editableLayersListHelperAddCreateNewResult
                val newData = EditableLayersListEntity.Item.LayerData.Existing(layer)
                val newItem = EditableLayersListEntity.Item(newData, true)
                accessory.uiData.items.add(0, newItem)
                reload()
                // The new row sits at index 0, and the old selection was cleared when the pending
                // row was added, so callCompletion reports this layer.
                callCompletion()
            }
        }
    }

    //</editor-fold>
}
