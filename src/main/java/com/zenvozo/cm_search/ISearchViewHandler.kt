/*
 * Collects the events a search screen passes to its handler: load, back, scroll, picking a result
 * feature or a suggestion, and the start and end of setting. Every search-bar event comes in as
 * well, since the interface extends ISearchBarViewListener.
 */
package com.zenvozo.cm_search

import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.cm_settings_basic.ISettings

interface ISearchViewHandler : SearchBar.ISearchBarViewListener {
    fun searchViewDidLoad()
    fun searchViewBackDidTap()
    fun searchViewDidScroll()
    fun searcViewDidSelectResultFeature(feature: DetectRow)
    fun searcViewDidSelectSuggestion(suggestion: String)
    fun searchViewDidStartToSet(buttonModeEnabled: Boolean)
    fun searchViewDidFinishToSet(buttonModeEnabled: Boolean)

    /** Only a coordinates input shows a point. */
    fun searchViewApplyGeoPoint(setting: ISettings.CoordinatesSystem, geoPoint: GeoPoint) {}
}
