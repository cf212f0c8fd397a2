/*
 * Names the kinds of map controls, plus NONE, that settings calls such as setControlTurnedOn refer
 * to.
 */
package com.zenvozo.cmstandard_settings

enum class ControlType {
    NONE,

    ADD_GRAPHIC_NOTE,
    ADD_FEATURE,
    ADD_CENTER_FEATURE,

    DOTS,
    MEASURE,
    COMPASS,
    ZOOM,
    SEARCH,

    MENU,
    TRACK,
    LOCATION,

    FAST_FEATURE
}
