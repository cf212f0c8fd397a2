/*
 * Builds one TargetPresenter from the initial data and gives that same presenter to every
 * TargetView it creates; each view gets a new TargetState set from needsAzimuth.
 */
package com.zenvozo.cm_target

// handles initialization for target functionality
class TargetBuilder(val data: TargetInitialData) {
    var presenter: TargetPresenter = TargetPresenter(data.parentView, data.targetRepository)

    fun createTargetView(): TargetView {
        val targetView = TargetView(data.context, TargetState(data.needsAzimuth), data.targetSymbolParameters)
        targetView.targetPresenter = presenter
        return targetView
    }
}
