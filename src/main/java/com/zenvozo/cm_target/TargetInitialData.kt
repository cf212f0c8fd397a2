/*
 * Bundles the activity, parent view, target repository, azimuth flag and optional marker symbol
 * parameters into one value.
 */
package com.zenvozo.cm_target

import androidx.appcompat.app.AppCompatActivity

data class TargetInitialData(
        val context: AppCompatActivity,
        val needsAzimuth: Boolean,
        val parentView: ITargetParentView,
        val targetRepository: TargetRepository,
        val targetSymbolParameters: MarkerSymbolParameters?) {
}
