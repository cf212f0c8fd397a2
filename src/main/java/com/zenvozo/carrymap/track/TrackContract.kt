/*
 * Groups the interfaces that the track feature's parts talk through. ITrackInput is what callers
 * drive, and ITrackInteractor does the location and service work. ITrackOutput receives created,
 * saved and stopped tracks and the type choices. ITrackRouter shows the stop confirmation dialog,
 * and ITrackView with ITrackViewHandler covers the on-map control and its clicks. TrackBuilder
 * wires one implementation of each together, with the presenter in the middle.
 */
package com.zenvozo.carrymap.track

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable

import androidx.appcompat.app.AppCompatActivity

import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.StorageOutput
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.map.manager.location.LocationManager
import com.zenvozo.carrymap.sdk.map.manager.track.TrackManager
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.carrymap.track.entity.TrackType
import com.zenvozo.carrymap.track.repository.TrackKey
import com.zenvozo.carrymap.track.view.TrackControl

interface TrackContract  {
    interface ITrackInput {
        fun onParentFindViews()
        fun onParentStarted(isPanNeeded: Boolean): TrackControl
        fun onParentStop(context: Context)
        /**
         * The result separates a completed stop from NOT_ENOUGH_POINTS, and stopAnyway is passed
         * in by the caller.
         */
        fun onStopTrack(
            context: Context,
            stopAnyway: Boolean
        ): StopTrackResult
        fun onChooseTrackType(trackType: TrackType)

        enum class StopTrackResult {
            SUCCESS, NOT_ENOUGH_POINTS
        }
    }

    interface ITrackInteractor {
        fun trackInteractorOnStartTrack()

        /**
         * TrackInteractor, the implementation shown, ignores mapView and hands the key, its own
         * storage input and the context to ITrackStarter.
         */
        fun trackInteractorPrepareAndStartService(
            key: TrackKey,
            context: Context,
            mapView: MapView
        )
        fun trackInteractorStopTrack(context: Context)

        fun trackInteractorSetTrackingPanMode()
        fun trackInteractorGetLastGeoPoint(): GeoPoint?

        fun trackInteractorCheckPermissionsEnabled(): Boolean
        /**
         * includeBackground is forwarded to the location provider's permission check, and
         * TrackInteractor returns false while no managers are set.
         */
        fun trackInteractorGetPermissionGranted(includeBackground: Boolean): Boolean

        fun trackInteractorSetManagers(
            locationManager: LocationManager,
            trackManager: TrackManager
        )

    }

    interface ITrackOutput {
        val trackId: String
        fun onCreateTrack(trackType: TrackType)
        fun onSaveTrack(output: StorageOutput)
        fun onStopTrack()
        fun showTrackTypeChooser(types: Collection<TrackType>)
    }

    interface ITrackRouter {
        fun showTrackCancelDialog(
            dlgBtnCancel: String,
            dlgBtnOk: String,
            msgStopTrackRecording: String,
            onStopCallback: () -> Unit
        )
    }

    interface ITrackView {
        fun trackViewSetImage(drawable: Drawable?)
        val mapView: MapView
        fun trackViewGetContext(): AppCompatActivity?
    }

    interface ITrackViewHandler {
        fun onTrackControlClick(context: Context)
    }

    interface ITrackActivity {
        fun getActivityIntent(): Intent
    }
}
