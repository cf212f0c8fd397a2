/*
 * Location action whose check always passes; calling it runs the accept callback and ignores the
 * location.
 */
package com.zenvozo.cm_map

import android.location.Location

class GoToLocationAction(
        private val onAcceptGoToLocation: () -> Unit
) : MapPresenter.ILocationAction {

    override fun checkBeforeAlert(): Boolean = true

    override fun call(location: Location) {
        onAcceptGoToLocation()
    }

}
