/*
 * Open base activity for a CMBasic.Application subtype. It applies the keep-screen-on setting on
 * create and on resume. It passes activity results and permission results to DEMediaPicker after
 * the framework handles them. It owns a DialogsController bound to itself for its whole life.
 */
package com.zenvozo.cm_basic

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import com.zenvozo.ade.ui.screen.Activity
import com.zenvozo.ade.ui.screen.IActivity
import com.zenvozo.camera.domain.DEMediaPicker
import com.zenvozo.cm_dialog.DialogsController

open class BasicActivity<T : CMBasic.Application<*, *>> : Activity<T>(), IActivity {

    /**
     * Bound to this activity when the object is constructed, before onCreate.
     */
    val dialogsController = DialogsController().apply { activity = this@BasicActivity }

    fun logEvent(event: String) {
        CMBasic.logEvent(event)
    }

    /**
     * Running this again in onResume means a change to the setting made elsewhere takes effect
     * when the user returns here.
     */
    protected fun setKeepScreenOn() {
        if (CMBasic.settings.isKeepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setKeepScreenOn()
    }

    override fun onResume() {
        super.onResume()
        setKeepScreenOn()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        DEMediaPicker.handleActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        DEMediaPicker.handleOnRequestPermissionsResult(this, requestCode)
    }

    override fun onDestroy() {
        // The controller is disposed before super.onDestroy runs.
        dialogsController.dispose()
        super.onDestroy()
    }

}
