/*
 * Wraps a no-argument action so that invoking it runs the action.
 */
package com.zenvozo.cm_map

internal class AcceptGoToLocationAction(
        private val acceptAction: () -> Unit
) : () -> Unit {

    override fun invoke() {
        acceptAction()
    }
}
