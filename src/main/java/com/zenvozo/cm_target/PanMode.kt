/*
 * The three pan modes that the parent view and the compass use.
 */
package com.zenvozo.cm_target

enum class PanMode {
    TRACKING, NAVIGATION, NOTHING
}
