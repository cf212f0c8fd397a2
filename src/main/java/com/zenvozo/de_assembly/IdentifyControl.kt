package com.zenvozo.de_assembly

import android.view.View
import com.zenvozo.carrymap.controls.ui.panel.PanelHelper
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.elitemapsdk.ConstrainedControl
import com.zenvozo.elitemapsdk.LayoutInput
import com.zenvozo.elitemapsdk.UIEnvelope
import com.zenvozo.elitemapsdk.UIPoint
import com.zenvozo.elitemapsdk.XConstraint
import com.zenvozo.elitemapsdk.YConstraint
import com.sothree.slidinguppanel.SlidingUpPanelLayout

/** Layout positions read the inset of x as set up and the current (lifted) inset of y. */
val LayoutInput.Companion.respectingIdentify: LayoutInput
    get() = LayoutInput(LayoutInput.InsetType.source, LayoutInput.InsetType.current)

/**
 * The identify panel seen as a control: it takes the bottom of the map view, as high as the
 * part of the panel that is shown, and goes before every other control in the layout.
 */
class IdentifyControl : ConstrainedControl(XConstraint.XPosition.left, YConstraint.YPosition.bottom) {

    sealed class UIState {
        class SLIDED(val slideOffset: Float) : UIState()

        object HIDDEN : UIState()
    }

    internal var _state: UIState = UIState.HIDDEN

    var panelLayout: SlidingUpPanelLayout? = null
    var panelHelper: PanelHelper? = null

    init {
        priority = Int.MAX_VALUE
    }

    /** The height of the panel's header, shown when it is collapsed. */
    val headerHeight: Int
        get() = panelLayout?.panelHeight ?: 0

    /** How high the panel reaches from the bottom; 0 while hidden. */
    val visibleSize: Int
        get() {
            val layout = panelLayout ?: return 0
            val state = _state as? UIState.SLIDED ?: return 0
            return layout.measuredHeight - layout.paddingBottom - layout.computePanelTopPosition(state.slideOffset)
        }

    override fun prepare(parent: MapView): View = View(parent.context)

    override fun envelope(input: LayoutInput, parent: View?): UIEnvelope {
        val width = parent?.measuredWidth ?: 0
        val height = parent?.measuredHeight ?: 0
        return UIEnvelope(UIPoint(0, height - visibleSize), UIPoint(width, height))
    }
}
