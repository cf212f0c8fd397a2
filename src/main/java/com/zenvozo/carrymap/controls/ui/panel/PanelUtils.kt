package com.zenvozo.carrymap.controls.ui.panel

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.zenvozo.ade.ui.screen.Fragment as ScreenFragment

object PanelUtils {

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Moves the panel to state after delay ms, once the panel's new content has been laid out.
     * Nothing happens if the fragment has left its screen by then, or if completion, run just
     * before, returns false; a fragment never shown is shown in the panel.
     */
    fun delayState(
        panelHelper: PanelHelper,
        state: SlidingUpPanelLayout.PanelState,
        fragment: Fragment?,
        delay: Long,
        completion: (() -> Boolean)?
    ) {
        val wasShown = fragment != null && (fragment.isAdded || fragment.host != null)
        handler.postDelayed({
            // A panel fragment not shown yet (the creation form's pager) is put into the panel.
            val toShow = (fragment as? ScreenFragment<*>)?.takeIf { !wasShown && !it.isAdded && it.host == null && !panelHelper.fragmentManager.isDestroyed }
            if (fragment == null || fragment.isAdded || toShow != null) {
                if (completion?.invoke() != false) panelHelper.show(toShow, state)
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
