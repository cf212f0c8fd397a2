/*
 * Toggles a saved debug mode when a view is held for five seconds. ACTION_DOWN schedules a delayed
 * check. If the press is still down when it runs, the check flips the setting, updates the map
 * callout and shows or hides the debug view.
 */
package com.zenvozo.cm_menu

import android.os.Handler
import android.view.MotionEvent
import android.view.View
import com.zenvozo.cm_location_info.setupCallout
import com.zenvozo.cmstandard_settings.SettingsManager

class DebugTouchListener(private val fragment: BasicMenuFragment) : View.OnTouchListener {

    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL. The delayed check reads it to tell whether the
     * press is still held.
     */
    var isLongPress: Boolean = false

    /**
     * Lazy, so the Handler is created on the first touch and bound to that thread's Looper.
     */
    private val handler by lazy { Handler() }

    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            isLongPress = true
            // Toggles debug mode when the touch is still held after 5 seconds
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed(object : Runnable {
                override fun run() {
                    if (isLongPress) {
                        // Does nothing if the fragment has no context by the time the delay ends.
                        val context = fragment.context ?: return
                        val settingsManager = SettingsManager(context)
                        val isDebugModeActive = !settingsManager.isDebugModeOn()
                        settingsManager.setDebugMode(isDebugModeActive)

                        val mapView = fragment.getMapView()
                        mapView?.setupCallout(isDebugModeActive)

                        fragment.findViewById(R.id.frg_legend_debug).visibility =
                            if (isDebugModeActive) {
                                View.VISIBLE
                            } else {
                                View.GONE
                            }
                    }
                }
            }, 5000)
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            isLongPress = false
        }
        // Consuming every event keeps the view's own touch handling from receiving them.
        return true
    }
}
