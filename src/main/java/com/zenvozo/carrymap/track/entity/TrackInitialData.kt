/*
 * Holds the map view id, images, dialog texts and per-type images that a track feature is built
 * from.
 */
package com.zenvozo.carrymap.track.entity

import android.graphics.drawable.Drawable

data class TrackInitialData(
    val mapViewID: Int,
    val initialTrackImage: Drawable,
    val cancelButtonText: String,
    val okButtonText: String,
    val msgStopTrackRecording: String,
    val trackTypesWithDrawableIDs: Map<TrackType, Drawable>
)
