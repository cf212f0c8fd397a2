package com.zenvozo.carrymap.controls.ui.panel

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.sothree.slidinguppanel.SlidingUpPanelLayout

object PanelUtils {

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Moves the panel to state after delay ms, once the panel's new content has been laid out.
     * Nothing happens if the fragment has left its screen by then, or if completion, run just
     * before, returns false.
     */
    fun delayState(
        panelHelper: PanelHelper,
        state: SlidingUpPanelLayout.PanelState,
        fragment: Fragment?,
        delay: Long,
        completion: (() -> Boolean)?
    ) {
        handler.postDelayed({
            if (fragment == null || fragment.isAdded) {
                if (completion?.invoke() != false) panelHelper.panelState = state
            }
        }, delay)
    }
}

fun delayState(
    panelHelper: PanelHelper,
    state: SlidingUpPanelLayout.PanelState,
    fragment: Fragment?,
    delay: Long,
    completion: (() -> Boolean)?
) = PanelUtils.delayState(panelHelper, state, fragment, delay, completion)
