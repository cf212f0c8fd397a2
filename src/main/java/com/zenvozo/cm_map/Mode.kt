/*
 * Eight mode constants; their order sets each ordinal, starting with EMPTY at zero.
 */
package com.zenvozo.cm_map

enum class Mode {
    EMPTY,
    VIEW_UNKNOWN_SR,
    VIEW,
    EDIT,
    FINISH_TRACK,
    MEASURE,
    TARGET,
    GRAPHIC_NOTE,
}
