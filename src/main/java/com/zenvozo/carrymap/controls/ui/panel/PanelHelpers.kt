package com.zenvozo.carrymap.controls.ui.panel

import androidx.fragment.app.Fragment
import com.sothree.slidinguppanel.SlidingUpPanelLayout

/** PanelUtils.delayState on this panel. */
fun PanelHelper.delayState(
    state: SlidingUpPanelLayout.PanelState,
    fragment: Fragment? = null,
    delay: Long = 0,
    completion: (() -> Boolean)? = null
) = PanelUtils.delayState(this, state, fragment, delay, completion)
