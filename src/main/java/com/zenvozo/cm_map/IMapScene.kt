/*
 * Describes the screen that hosts the map and its menu, and adds behaviour on top of it. The
 * repository and view binding are reached through the menu's parent. Layers are added to the map
 * and announced by local broadcast. Saving a project runs through a snackbar and a name dialog;
 * the rename action opens the dialog, which validates the name as it is typed and hands an
 * accepted name to the presenter's onSaveProject.
 */
package com.zenvozo.cm_map

import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_menu.BasicMenuFragment
import android.content.Intent
import android.text.InputType
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.sdk.SDK
import com.zenvozo.carrymap.sdk.map.layer.MapLayer
import com.zenvozo.cm_app_base.MainNotifications
import com.zenvozo.cm_project_session.ProjectNameValidator
import com.zenvozo.cmstandard_project_session.IProjectRepository
import com.google.android.material.snackbar.Snackbar

interface IMapScene {

    val mapSceneActivity: BasicActivity<*>

    val mapSceneMap: IMapView?

    val mapScenePresenter: MapScenePresenter?

    val mapSceneMenu: BasicMenuFragment?

    fun mapSceneShowGeoPointInfo(geoPoint: GeoPoint, scale: Double?)
}

/**
 * Null when there is no menu or the menu has no parent.
 */
val IMapScene.mapSceneProjectRepo: IProjectRepository?
    get() = mapSceneMenu?.getParent()?.menuParentProjectRepo
fun IMapScene.mapSceneBindView() {
    mapSceneMenu?.getParent()?.menuParentBindView()
}
fun IMapScene.mapSceneAddLayer(mapLayer: MapLayer) {
    // A disposed layer is not added to the map, but the broadcast is sent in both cases with the
    // layer's source.
    if(!mapLayer.isDispose){
        mapSceneMap?.mapView?.addLayer(mapLayer)
    }
    val intent = Intent(MainNotifications.NOTIFICATION_ADD_LAYER)
    intent.putExtra(MainNotifications.NOTIFICATION_KEY_LAYER_POINTER, mapLayer.source)
    LocalBroadcastManager.getInstance(SDK.getContext()).sendBroadcast(intent)
}
fun IMapScene.mapSceneShowProjectRenameSnackBar(
    presenter: MapScenePresenter,
    projectName: String
) {
    // Nothing is shown when the drawer layout is missing from the activity.
    val mainView = mapSceneActivity.findViewById<View>(R.id.act_main_drawer_layout) ?: return
    Snackbar
        .make(mainView, ADE.getString(R.string.frg_map_save_project) + " " + projectName,Snackbar.LENGTH_LONG)
        .setAction(ADE.getString(R.string.frg_map_rename_project))
            {

                mapSceneProjectRepo?.let {
                    // Prefills the dialog with the repository source's name, falling back to an
                    // empty name when the source is absent.
                    mapSceneShowSaveProjectDialog(presenter, it.projectRepoSource?.name ?: "")
                }
            }
        .show()
}
fun IMapScene.mapSceneShowSaveProjectDialog(
    presenter: MapScenePresenter,
    projectName: String
) {
    val activity = mapSceneActivity

    MaterialDialog.Builder(activity)
        .title(R.string.header_input_string)
        .content(R.string.msg_input_project_name)
        .input(null, projectName, false) { dialog, input ->
            val validator = ProjectNameValidator()

            val editText = dialog.inputEditText ?: return@input
            val storage = editText.text.toString()
            // alwaysCallInputCallback makes this run on every edit. Empty text shows an error and
            // disables saving.
            if (storage.isEmpty()) {
                editText.error = ADE.getString(R.string.msg_project_name_empty)
                val positiveAction = dialog.getActionButton(DialogAction.POSITIVE)
                positiveAction.isEnabled = false
                return@input
            }
            // An invalid name shows the validator's message or a generic one. The save button is
            // enabled exactly when the name is valid.
            val result = validator.validate(storage)
            if (!result.isValid)
                editText.error = result.message?.description?.toString()
                    ?: ADE.getString(R.string.msg_failed_name_file)
            val positiveAction = dialog.getActionButton(DialogAction.POSITIVE)
            positiveAction.isEnabled = result.isValid
        }
        .inputType(InputType.TYPE_CLASS_TEXT)
        .alwaysCallInputCallback()
        .positiveText(R.string.dlg_btn_save)
        .onPositive { dialog, which ->
            val editText = dialog.inputEditText ?: return@onPositive
            // The dialog has no negative button, and cancelable(false) blocks dismissing it by
            // back press or outside tap.
            val newName = editText.text.toString()
            presenter.onSaveProject(newName)
        }
        .cancelable(false)
        .show()
}
