/*
 * Receives the view's load event and the user's taps; the presenter implements it and changes the
 * list in response.
 */
package com.zenvozo.cm_editable_layers_list

interface IEditableLayersListViewHandler {
    //<editor-fold desc="Life Cycle">

    fun editableLayersListViewDidLoad()

    //</editor-fold>

    //<editor-fold desc="User Interaction">

    fun editableLayersListViewBackDidTap()

    fun editableLayersListViewAddFromDataDidTap()

    fun editableLayersListViewCreateNewDidTap()

    fun editableLayersListItemDidClick(item: EditableLayersListEntity.Item)

    fun editableLayersListSettingsDidClick(item: EditableLayersListEntity.Item)

    /**
     * text is the name typed for the pending new layer.
     */
    fun editableLayersListDoneDidTap(text: String)

    //</editor-fold>
}
