/*
 * Holds the description text passed to row detail lookups during GPX export.
 */
package com.zenvozo.cm_share

data class GPXFields (
    /**
     * 详情
     */
    val description: String
    ) {

    }
