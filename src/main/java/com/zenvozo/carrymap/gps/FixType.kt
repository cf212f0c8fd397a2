/*
 * Lists the three kinds of fix a location result can report.
 */
package com.zenvozo.carrymap.gps

enum class FixType {
    NEWEST,
    SAVED,
    LAST_KNOWN
}
