package com.zenvozo.cm_map

import com.zenvozo.carrymap.controls.ui.panel.PanelHelper
import com.zenvozo.cm_map.Mode.*
import com.zenvozo.cmstandard_settings.ControlType
import com.sothree.slidinguppanel.SlidingUpPanelLayout

/**
 * Types without a case here get null priority, while NONE gets 0. COMPASS and FAST_FEATURE share
 * 700.
 */
internal val ControlType.priority: Int?
    get() = when (this) {
        ControlType.DOTS -> 500
        ControlType.COMPASS -> 700
        ControlType.ZOOM -> 400
        ControlType.TRACK -> 600
        ControlType.FAST_FEATURE -> 700
        ControlType.ADD_FEATURE, ControlType.MEASURE -> 900 // структура, линейки
        ControlType.ADD_GRAPHIC_NOTE, ControlType.LOCATION -> 800 // графические заметки, след
        ControlType.SEARCH, ControlType.MENU  -> 1000
        ControlType.NONE -> 0
        else -> null
    }

// фиксируем, в каких режимах показываем каждый из контролов
internal val ControlType.visibleModes: Set<Mode>
    get() = when (this) {
        // The when has no else branch, so every ControlType value needs a case here. NONE is shown
        // in no mode.
        ControlType.NONE -> emptySet()
        ControlType.ADD_GRAPHIC_NOTE -> setOf(VIEW, GRAPHIC_NOTE)
        ControlType.ADD_FEATURE -> setOf(VIEW, EDIT)
        ControlType.ADD_CENTER_FEATURE -> setOf(TARGET)
        ControlType.DOTS -> setOf(VIEW_UNKNOWN_SR, VIEW)
        ControlType.MEASURE -> setOf(VIEW)
        ControlType.COMPASS -> setOf(VIEW_UNKNOWN_SR, VIEW, EDIT, FINISH_TRACK, MEASURE)
        ControlType.ZOOM -> setOf(VIEW_UNKNOWN_SR, VIEW, MEASURE, EDIT)
        ControlType.TRACK -> setOf(VIEW, TARGET)
        ControlType.SEARCH -> setOf(VIEW_UNKNOWN_SR, VIEW)
        ControlType.MENU -> setOf(EMPTY, VIEW_UNKNOWN_SR, VIEW)
        ControlType.LOCATION -> setOf(VIEW, EDIT, FINISH_TRACK, MEASURE, TARGET)
        ControlType.FAST_FEATURE -> setOf(VIEW, TARGET)
    }

/**
 * How far open the panel is: 1 when expanded, the layout's anchor point when anchored, and 0 in
 * every other state, including while dragging. A null state counts as hidden, and any exception
 * gives 0.
 */
internal val PanelHelper.slideOffset: Float
    get() = try {
        when (panelState ?: SlidingUpPanelLayout.PanelState.HIDDEN) {
            SlidingUpPanelLayout.PanelState.EXPANDED -> 1.0F
            SlidingUpPanelLayout.PanelState.ANCHORED -> panelLayout.anchorPoint
            SlidingUpPanelLayout.PanelState.COLLAPSED,
            SlidingUpPanelLayout.PanelState.HIDDEN,
            SlidingUpPanelLayout.PanelState.BEFOREHIDDEN,
            SlidingUpPanelLayout.PanelState.DRAGGING -> 0.0F
        }
    } catch (ex: java.lang.Exception) {
        0.0F
    }
