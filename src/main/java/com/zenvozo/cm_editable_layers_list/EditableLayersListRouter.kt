/*
 * Performs the screen transitions the presenter asks for, through a weakly held fragment. It
 * removes the fragment with right-slide animations, opens the layer properties screen for a layer,
 * and shows short toasts. Each method does nothing once the fragment has been released.
 */
package com.zenvozo.cm_editable_layers_list

import android.content.Intent
import android.widget.Toast

import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_basic.BasicFragment
import com.zenvozo.cm_symbology.LayerPropertiesActivity

import java.io.Serializable
import java.lang.ref.WeakReference

internal class EditableLayersListRouter : IEditableLayersListRouter {
    var fragment: WeakReference<BasicFragment<*>>? = null

    //<editor-fold desc="IEditableLayersListRouter">

    override fun editableLayersListRouterPresentBack() {
        val fragment = this.fragment?.get() ?: return
        fragment.castActivity.supportFragmentManager.beginTransaction()
                .setCustomAnimations(com.zenvozo.ade.R.anim.act_slide_in_right, com.zenvozo.ade.R.anim.act_slide_out_right)
                .remove(fragment)
                .commit()
    }

    override fun editableLayersListRouterPresentSettings(layer: GPKGMapLayer, intentUpgrade: ((Intent) -> Unit)?) {
        val fragment = this.fragment?.get() ?: return
        val intent = Intent(fragment.castActivity, LayerPropertiesActivity::class.java)
        // intentUpgrade runs first, so the caption and layer extras written after it replace any
        // values it set under the same keys.
        intentUpgrade?.invoke(intent)
        intent.putExtra(LayerPropertiesActivity.KEY_INTENT_CAPTION, layer.name)
        intent.putExtra(LayerPropertiesActivity.KEY_INTENT_MAP_LAYER, layer as Serializable)
        // The properties screen is started for a result under request code 3.
        fragment.castActivity.startActivityForResult(intent, 3, com.zenvozo.ade.R.anim.act_slide_in_left, com.zenvozo.ade.R.anim.act_slide_out_left)
    }

    override fun editableLayersListRouterPresentErrorMessage(message: String) {
        val fragment = this.fragment?.get() ?: return
        val toast = Toast.makeText(fragment.context, message, Toast.LENGTH_SHORT)
        toast.show()
    }

    //</editor-fold>
}
