/*
 * Declares the callbacks a catalog view uses to query action state, add a basemap and refresh.
 */
package com.zenvozo.cm_catalog

import com.zenvozo.carrymap.controls.core.state.State

class CMCatalog {

    interface IViewHandler {

        fun catalogViewNeedsStateInActions(state: State): Boolean
        fun catalogViewOnAddBasemap()
        fun catalogViewOnSwipeRefresh(completion: (success: Boolean) -> Unit)
    }
}
