/*
 * Declares the single start hook that TrackInteractor calls with a track key, storage input and
 * context.
 */
package com.zenvozo.carrymap.track

import android.content.Context

import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.StorageInput
import com.zenvozo.carrymap.track.repository.TrackKey

interface ITrackStarter {
    fun start(key: TrackKey, input: StorageInput?, context: Context)
}
