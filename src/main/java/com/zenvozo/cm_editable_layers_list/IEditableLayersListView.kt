package com.zenvozo.cm_editable_layers_list

import com.zenvozo.cm_basic.BasicFragment

interface IEditableLayersListView {
    //<editor-fold desc="Navigation">

    val editableLayersListFragment: BasicFragment<*>?

    //</editor-fold>

    //<editor-fold desc="Data">

    fun editableLayersListReload()

    //</editor-fold>

    //<editor-fold desc="User Interface">

    fun editableLayersListViewSetProgressHidden(progressHidden: Boolean)

    //</editor-fold>
}
