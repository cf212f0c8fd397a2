/*
 * Extends ControlSet so that bottom-anchored map controls move up with a sliding-up panel
 * represented by an IdentifyControl. initPrepare hands the panel to that control and subscribes
 * this set to panel slide events. Every slide, collapse and hide event, and every refresh, goes
 * through handleIdentify. handleIdentify stores the state, lifts the other bottom controls by the
 * panel's visible size, calls the subclass hook and lays out. It then, when
 * stickControlsToBottomEnabled, repacks bottom controls per side so hidden ones leave no gap.
 */
package com.zenvozo.de_assembly

import android.view.View
import com.zenvozo.carrymap.controls.ui.panel.PanelHelper
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.elitemapsdk.ConstrainedControl
import com.zenvozo.elitemapsdk.ControlSet
import com.zenvozo.elitemapsdk.LayoutInput
import com.zenvozo.elitemapsdk.XConstraint
import com.zenvozo.elitemapsdk.YConstraint
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import kotlin.math.max
import kotlin.math.min

abstract class AssembledControlSet<TSetupParameters> : ControlSet<TSetupParameters>(),
    SlidingUpPanelLayout.PanelSlideListener {

    open val stickControlsToBottomEnabled: Boolean = false
    open val bottomControlsHaveUpperLimit = true

    val identify = IdentifyControl()

    abstract fun onIdentify(state: IdentifyControl.UIState)

    init {
        // Registering it here makes the identify control part of every loop over
        // constrainedControls.
        constrainedControls["identify"] = identify
    }

    /**
     * Call this before panel events arrive, since handleIdentify reads the identify control's
     * header height and visible size.
     */
    fun initPrepare(parent: MapView, panelHelper: PanelHelper) {
        identify.panelLayout = panelHelper.panelLayout
        identify.panelHelper = panelHelper
        this.identify.prepare(parent)

        panelHelper.addSlideListener(this)
    }

    fun handleIdentify(state: IdentifyControl.UIState) {

        this.identify._state = state
        val identifyHeight = this.identify.headerHeight

        // A copy, so the optional scale bar is lifted with the other controls without being added
        // to constrainedControls.
        val controls = constrainedControls.values.toMutableList()

        scaleBar?.let {
            controls.add(it)
        }

        // update bottom constraint
        controls.forEach {
            if (it.yConstraint.position == YConstraint.YPosition.bottom) {
                val sourceInset = it.yConstraint.sourceInset

                // The identify control is skipped; only the other bottom controls are lifted.
                if (it !is IdentifyControl) {

                    // A negative visible size counts as 0. With visibleSize 300 and headerHeight
                    // 120, a capped control gets sourceInset + 120, and an uncapped one gets
                    // sourceInset + 300.
                    var value = max(0, identify.visibleSize)

                    if (bottomControlsHaveUpperLimit) {
                        value = min(value, identifyHeight)
                    }

                    // Building on sourceInset rather than the current inset keeps repeated calls
                    // from stacking the lift.
                    it.yConstraint.inset = sourceInset + value
                }
            }
        }

        this.onIdentify(state)

        layout(LayoutInput.respectingIdentify)
        // Runs after the lift above and overwrites it for stuck controls, with the same header
        // limit.
        this.updateSourceInsets()
    }

    protected fun updateSourceInsets() {
        // bottom zone
        if (this.stickControlsToBottomEnabled && this.isPrepared) {
            // Each side is packed on its own.
            val right = stickToBottom(XConstraint.XPosition.right)
            val left = stickToBottom(XConstraint.XPosition.left)

            // Hidden bottom controls are only moved when at least one side has a visible bottom
            // control.
            if (right.isNotEmpty() || left.isNotEmpty()) {
                val controls = this.constrainedControls.filter {
                    it.value.isHidden && it.value.yConstraint.position == YConstraint.YPosition.bottom
                }

                // move hidden bottom controls out of sight
                controls.forEach {
                    // An inset of minus the height puts the control's top exactly on the parent's
                    // bottom edge. For example, with parent height 1000 and control height 80, the
                    // y range is 1000 to 1080.
                    it.value.yConstraint.inset = -it.value.size.height
                }
            }
        }
    }

    private fun stickToBottom(xPosition: XConstraint.XPosition): List<ConstrainedControl> {

        // These are the bottom controls on this side, sorted by base inset, lowest first; their
        // base insets are the slots.
        val modifier = this.constrainedControls.entries.filter {
            it.value.xConstraint.position == xPosition && it.value.yConstraint.position == YConstraint.YPosition.bottom
        }.sortedBy { it.value.yConstraint.sourceInset }.map { it.value }

        // Filtering keeps the sorted order, so the i-th visible control gets the i-th lowest slot.
        val visible = modifier.filter { !it.isHidden }

        // visible controls take the slots of the sorted controls in order
        visible.forEachIndexed { index, controlWrapper ->

            val value = modifier[index].yConstraint.sourceInset
            // For example, with base insets 10, 60 and 110 and the middle control hidden, the top
            // control drops to slot 60. It also gets the same panel lift as handleIdentify, capped
            // at the header height when bottomControlsHaveUpperLimit.
            controlWrapper.yConstraint.inset = value + if (bottomControlsHaveUpperLimit) min(max(0, this.identify.visibleSize), this.identify.headerHeight) else max(0, this.identify.visibleSize)
        }

        return visible
    }

    override fun refresh() {
        super.refresh()

        // Reapplies the stored panel state after the base refresh, so insets reflect the panel
        // again.
        this.handleIdentify(identify._state)
    }

    // PanelSlideListener

    override fun onPanelSlide(panel: View?, slideOffset: Float) {
        // Every offset update goes through a full inset update and layout.
        this.handleIdentify(IdentifyControl.UIState.SLIDED(slideOffset))
    }

    override fun onPanelExpanded(panel: View?) {
    }

    override fun onPanelAnchored(panel: View?) {
    }

    /**
     * A collapsed panel is treated as a slide at offset 0.
     */
    override fun onPanelCollapsed(panel: View?) {
        handleIdentify(IdentifyControl.UIState.SLIDED(0.0F))
    }

    override fun onPanelHidden(panel: View?) {
        handleIdentify(IdentifyControl.UIState.HIDDEN)
    }

    override fun onPanelBeforeHidden(panel: View?) { /*NOP*/
    }
}
