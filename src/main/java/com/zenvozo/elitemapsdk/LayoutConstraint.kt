package com.zenvozo.elitemapsdk

import android.widget.RelativeLayout
import java.lang.ref.WeakReference

/**
 * Keeps a control's wrapper layout at an inset from one side of its parent. Until the wrapper is
 * set up, a new inset is also the source inset; afterwards it moves the wrapper and the source
 * inset stays, so the control can go back to it.
 */
abstract class LayoutConstraint(inset: Int) {

    var sourceInset: Int = inset
        private set

    open var inset: Int = inset
        set(value) {
            field = value
            if (_layoutView == null) sourceInset = value
        }

    internal var _layoutView: WeakReference<RelativeLayout>? = null

    open fun setup(layoutView: RelativeLayout) {
        _layoutView = WeakReference(layoutView)
    }

    abstract fun getCurrentViewInset(layoutView: RelativeLayout): Int

    abstract fun updateInset(inset: Int, layoutView: RelativeLayout)

    fun inset(type: LayoutInput.InsetType): Int =
        if (type == LayoutInput.InsetType.source) sourceInset else inset

    /** Brings the wrapper to the current inset if it shows another one. */
    fun commit() {
        val layoutView = _layoutView?.get() ?: return
        if (getCurrentViewInset(layoutView) != inset) updateInset(inset, layoutView)
    }
}
