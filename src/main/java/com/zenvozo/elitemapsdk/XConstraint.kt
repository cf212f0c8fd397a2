package com.zenvozo.elitemapsdk

import android.widget.RelativeLayout

/**
 * Links the layout to a left, a right or a middle position of its parent layout.
 */
class XConstraint(var position: XPosition, inset: Int) :
    LayoutConstraint(inset) {
    override var inset: Int
        get() = super.inset
        set(value) {
            super.inset = value
            _layoutView?.let { reference -> reference.get()?.let { layoutView -> updateInset(value, layoutView) } }
        }

    enum class XPosition {
        left,
        right,
        middle
    }

    override fun setup(layoutView: RelativeLayout) {
        super.setup(layoutView)
        val params = layoutView.layoutParams as? RelativeLayout.LayoutParams
        when (position) {
            XPosition.left -> params?.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            XPosition.right -> params?.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            XPosition.middle -> params?.addRule(RelativeLayout.CENTER_HORIZONTAL)
        }
        layoutView.layoutParams = params
        updateInset(inset, layoutView)
    }

    /**
     * For middle, reads the first child's margins: half the leftMargin if nonzero, otherwise half
     * the negated rightMargin, and 0 when there is no child.
     */
    override fun getCurrentViewInset(layoutView: RelativeLayout): Int =
        when (position) {
            XPosition.left -> layoutView.paddingLeft
            XPosition.right -> layoutView.paddingRight
            XPosition.middle ->
                (layoutView.getChildAt(0)?.layoutParams as? RelativeLayout.LayoutParams)?.let { params ->
                    params.leftMargin.let { if (it == 0) -params.rightMargin else it } / 2
                } ?: 0
        }

    override fun updateInset(inset: Int, layoutView: RelativeLayout) {
        when (position) {
            XPosition.left -> layoutView.setPadding(
                inset,
                layoutView.paddingTop,
                layoutView.paddingRight,
                layoutView.paddingBottom
            )
            XPosition.right -> layoutView.setPadding(
                layoutView.paddingLeft,
                layoutView.paddingTop,
                inset,
                layoutView.paddingBottom
            )
            // Middle moves the view right of the centre for a positive inset and left of it for a
            // negative one: the margin on one side is twice the inset, as the wrapper is centred.
            XPosition.middle -> layoutView.getChildAt(0)
                ?.let { middleView ->
                    val params = middleView.layoutParams as? RelativeLayout.LayoutParams
                    if (inset > 0) {
                        params?.leftMargin = inset * 2
                        params?.rightMargin = 0
                    } else {
                        params?.leftMargin = 0
                        params?.rightMargin = -inset * 2
                    }
                    middleView.layoutParams = params
                }
        }
    }
}
