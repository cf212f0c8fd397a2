/*
 * Pins a RelativeLayout to the top, bottom or vertical middle of its parent and applies an inset.
 * For top and bottom, the inset is the matching padding. For middle, it is stored as a doubled top
 * or bottom margin on the first child. setup adds the alignment rule and then applies the current
 * inset. Later assignments to inset reapply it only while the stored layout reference still
 * resolves to a view. getCurrentViewInset reads back the value that updateInset wrote.
 */
package com.zenvozo.elitemapsdk

import android.widget.RelativeLayout

/**
 * Links the layout to a top, a bottom or a middle position of its parent layout.
 */
class YConstraint(var position: YPosition, inset: Int) :
    LayoutConstraint(inset) {
    override var inset: Int
        get() = super.inset
        set(value) {
            super.inset = value
            // If the layout reference is absent or its view is gone, the new value is only stored
            // and nothing on screen changes.
            _layoutView?.let { reference -> reference.get()?.let { layoutView -> updateInset(value, layoutView) } }
        }

    enum class YPosition {
        top,
        bottom,
        middle
    }

    override fun setup(layoutView: RelativeLayout) {
        super.setup(layoutView)
        // When the params are not RelativeLayout.LayoutParams, the safe cast yields null and no
        // alignment rule is added.
        val params = layoutView.layoutParams as? RelativeLayout.LayoutParams
        when (position) {
            YPosition.top -> params?.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            YPosition.bottom -> params?.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            YPosition.middle -> params?.addRule(RelativeLayout.CENTER_VERTICAL)
        }
        layoutView.layoutParams = params
        // Applies the inset already held, so an inset given at construction takes effect once the
        // rule is in place.
        updateInset(inset, layoutView)
    }

    /**
     * For middle, reads half of the first child's margins: topMargin if nonzero, otherwise the negated
     * bottomMargin, and 0 when there is no child.
     */
    override fun getCurrentViewInset(layoutView: RelativeLayout): Int =
        when (position) {
            YPosition.top -> layoutView.paddingTop
            YPosition.bottom -> layoutView.paddingBottom
            YPosition.middle ->
                (layoutView.getChildAt(0)?.layoutParams as? RelativeLayout.LayoutParams)?.let { params ->
                    params.topMargin.let { if (it == 0) -params.bottomMargin else it } / 2
                } ?: 0
        }

    override fun updateInset(inset: Int, layoutView: RelativeLayout) {
        when (position) {
            YPosition.top -> layoutView.setPaddingRelative(
                layoutView.paddingStart,
                inset,
                layoutView.paddingEnd,
                layoutView.paddingBottom
            )
            YPosition.bottom -> layoutView.setPaddingRelative(
                layoutView.paddingStart,
                layoutView.paddingTop,
                layoutView.paddingEnd,
                inset
            )
            YPosition.middle -> layoutView.getChildAt(0)
                ?.let { middleView ->
                    val params = middleView.layoutParams as? RelativeLayout.LayoutParams
                    // The margin is twice the inset, and reading back halves it. Inset 5 gives
                    // topMargin 10 and bottomMargin 0. Inset -5 gives topMargin 0 and bottomMargin
                    // 10, which reads back as -5. Zero takes the else branch and clears both
                    // margins.
                    if (inset > 0) {
                        params?.topMargin = inset * 2
                        params?.bottomMargin = 0
                    } else {
                        params?.topMargin = 0
                        params?.bottomMargin = -inset * 2
                    }
                    middleView.layoutParams = params
                }
        }
    }
}
