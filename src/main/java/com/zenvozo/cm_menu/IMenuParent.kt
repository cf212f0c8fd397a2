/*
 * Operations a drawer activity offers the menu for layer changes, the library, view binding and
 * the project repository, which may be null.
 */
package com.zenvozo.cm_menu

import com.zenvozo.ade.ui.controll.drawer.IDrawerActivity
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cmstandard_project_session.IProjectRepository

interface IMenuParent : IDrawerActivity {
    fun menuParentAddNewLayer()
    fun menuParentOnRemoveLayer(legendLayer: LegendLayerImpl)
    fun menuParentOpenLibrary()
    fun menuParentInvalidatePriority(legendLayers: List<LegendLayerImpl>)
    val menuParentProjectRepo: IProjectRepository?

    fun menuParentBindView()
}
