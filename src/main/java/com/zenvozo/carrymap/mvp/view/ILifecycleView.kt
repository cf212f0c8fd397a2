package com.zenvozo.carrymap.mvp.view

import android.content.Intent
import android.view.View

/**
 * A view part living inside a fragment; the fragment forwards its lifecycle calls to it.
 */
interface ILifecycleView {
    fun onFindViews(view: View?)
    fun onSetListeners()
    fun onResume()
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    fun onPause()
    fun onDestroyView()
}
