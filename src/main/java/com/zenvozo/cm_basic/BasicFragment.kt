/*
 * Abstract fragment base for screens hosted by a BasicActivity. It binds its own DialogsController
 * to the host on attach, disposes it on detach, and forwards logging to CMBasic.
 */
package com.zenvozo.cm_basic

import android.content.Context
import android.os.Bundle
import com.zenvozo.ade.ui.screen.Fragment
import com.zenvozo.cm_dialog.DialogsController

abstract class BasicFragment<T : BasicActivity<*>> : Fragment<T>() {
    /**
     * Its activity stays unset until onAttach runs.
     */
    val dialogsController: DialogsController = DialogsController()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        dialogsController.activity = getCastActivity()
    }

    override fun onDetach() {
        super.onDetach()
        dialogsController.dispose()
    }

    fun logEvent(eventLog: String) {
        CMBasic.logEvent(eventLog)
    }

    fun logEvent(eventLog: String, bundle: Bundle) {
        CMBasic.logEvent(eventLog, bundle)
    }


}
