/*
 * Presents a map track-recording control: it starts and stops a location task that records a
 * track, and it keeps the control's image and the map's pan mode in step with that task. The
 * presenter subscribes to the shared LocationTasksService controller, and each change in its task
 * list is handled on the main thread. When the track task appears and enters STARTED, tracking pan
 * mode may be switched on. When the task disappears, the recorded geometry is validated, completed
 * with the last GeoPoint and handed to the output, or else discarded. The view must be set with
 * setTrackView before any lifecycle callback, and onParentStop drops the subscription that
 * onParentStarted creates.
 */
package com.zenvozo.carrymap.track.presenter

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper

import com.zenvozo.carrymap.debuglog.DebugLog
import com.zenvozo.carrymap.sdk.IObservable
import com.zenvozo.carrymap.sdk.IObserver
import com.zenvozo.carrymap.sdk.LocationTask
import com.zenvozo.carrymap.sdk.LocationTaskEntry
import com.zenvozo.carrymap.sdk.LocationTasksService
import com.zenvozo.carrymap.sdk.subscribeAndCall
import com.zenvozo.carrymap.sdk.TrackLocationTask
import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.StorageInput
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.map.manager.location.LocationManager
import com.zenvozo.carrymap.track.TrackContract
import com.zenvozo.carrymap.track.entity.TrackInitialData
import com.zenvozo.carrymap.track.entity.TrackType
import com.zenvozo.carrymap.track.repository.ITrackGeometryRepository
import com.zenvozo.carrymap.track.repository.TrackGeometryRepository
import com.zenvozo.carrymap.track.repository.TrackKey
import com.zenvozo.carrymap.track.view.TrackControl
import com.zenvozo.repo.pan_mode.IPanModeRepository
import com.zenvozo.repo.pan_mode.PanModeRepository

class TrackPresenter(private val trackInteractor: TrackContract.ITrackInteractor,
                     private val trackRouter: TrackContract.ITrackRouter,
                     private val trackOutput: TrackContract.ITrackOutput,
                     storageInput: StorageInput,
                     private val initData: TrackInitialData,
                     context: Context
) : TrackContract.ITrackInput,
    TrackContract.ITrackViewHandler {

    /**
     * True when any entry in the controller's current task list holds a TrackLocationTask, so
     * every call reads the service's live state rather than a cached flag.
     */
    val isRunning: Boolean
        get() = LocationTasksService.controller.currentValue.firstOrNull(
            fun(it: LocationTaskEntry): Boolean {
                return it.task is TrackLocationTask
            })?.task is TrackLocationTask


    private val trackRepository: ITrackGeometryRepository
    private val panModeRepository: IPanModeRepository
    private val trackTypes: Map<TrackType, Drawable?>
    private lateinit var trackView: TrackContract.ITrackView
    private var trackType: TrackType? = null
    private var geometryType: Geometry.Type = Geometry.Type.POLYLINE
    /**
     * Written by onParentStarted and onParentStop and read from the observer path, so it is
     * volatile.
     */
    @Volatile
    private var sub: IObservable.ISubscription? = null
    private var isPanNeeded: Boolean = true
    fun setTrackView(trackView: TrackContract.ITrackView) {
        this.trackView = trackView
    }

    init {
        // The repository is always created as permanent (true) for this presenter.
        trackRepository = getRepository(storageInput, true, context)
        panModeRepository = PanModeRepository(context)
        // The keys are the track types offered to the user, and a type counts as selectable only
        // while its drawable is non-null.
        trackTypes = initData.trackTypesWithDrawableIDs
    }

    companion object {
        fun getRepository(input: StorageInput, isPermanent: Boolean, context: Context): ITrackGeometryRepository {
            return TrackGeometryRepository(context, input, isPermanent)
        }
    }

    override fun onParentStarted(isPanNeeded: Boolean): TrackControl {
        // Subscribes only once while the subscription is held; onParentStop nulls it so that the
        // next start subscribes again.
        if (sub == null) {
            sub = LocationTasksService.controller.subscribeAndCall(object : IObserver<Array<LocationTaskEntry>> {
                override fun onNext(value: Array<LocationTaskEntry>, previousValue: Array<LocationTaskEntry>) {
                    // Observer callbacks are re-posted to the main looper because they touch the
                    // view and the map's LocationManager.
                    Handler(Looper.getMainLooper()).post(fun() {
                        val previousEntry =
                            previousValue.firstOrNull { it.task is TrackLocationTask }
                        val entry =
                            value.firstOrNull { it.task is TrackLocationTask }
                        if (entry != null) {
                            val type = TrackType.toTrackType(geometryType) ?: TrackType.LINE

                            trackTypes[type]?.let { trackView.trackViewSetImage(it) }

                            // Reacts only to the transition into STARTED, so later updates of an
                            // already started task do not reset the pan mode.
                            if (entry.state === LocationTask.State.STARTED &&
                                previousEntry?.state !== LocationTask.State.STARTED) {
                                val manager: LocationManager = trackView.mapView.locationManager
                                var panMode = panModeRepository.panMode
                                // A stored pan mode of NOTHING means none was saved, so the map's
                                // current mode is used instead.
                                if (panMode === LocationManager.PanMode.NOTHING) { // if no pan mode is stored in the repository
                                    panMode = manager.panMode // setting pan mode from LocationManager
                                }
                                // Parsed as (isPanNeeded && NOTHING) || POSITION, so POSITION
                                // always switches to tracking. Here isPanNeeded is the argument of
                                // the onParentStarted call that created this subscription, not the
                                // field.
                                if (isPanNeeded && panMode === LocationManager.PanMode.NOTHING || panMode === LocationManager.PanMode.POSITION) {
                                    trackInteractor.trackInteractorSetTrackingPanMode()
                                }
                            }
                        } else {
                            // No track task is present any more; if the previous list had one, the
                            // track has just ended and is saved with the last known point.
                            trackView.trackViewSetImage(initData.initialTrackImage)
                            if (previousEntry != null) {
                                saveTrack(trackInteractor.trackInteractorGetLastGeoPoint())
                            }
                        }
                    })
                }
            })
        }
        // When a track task is already running as the parent starts, the interactor is told that
        // the track started and the key stored in the repository is re-read.
        if (isRunning) {
            try {
                trackInteractor.trackInteractorOnStartTrack()
                bindMapViewToTrackService(isPanNeeded)
            } catch (e: Exception) {
            }
        }
        // Requires setTrackView to have been called and the view to implement TrackControl;
        // otherwise the lateinit access or the cast throws.
        return trackView as TrackControl
    }

    private fun bindMapViewToTrackService(isPanNeeded: Boolean) {
        DebugLog.d("bindMapView")
        this.isPanNeeded = isPanNeeded
        // With no stored key, geometryType keeps its previous value.
        val trackKey = trackRepository.trackKey ?: return
        geometryType = trackKey.type
    }

    override fun onTrackControlClick(context: Context) {
        if (isRunning) {
            // Fewer than two recorded points leaves the track running and asks for confirmation.
            // The dialog's callback then stops the track without the point check.
            if (stopTrack(context) == TrackContract.ITrackInput.StopTrackResult.NOT_ENOUGH_POINTS) {
                trackRouter.showTrackCancelDialog(
                    initData.cancelButtonText,
                    initData.okButtonText,
                    initData.msgStopTrackRecording,
                    fun() {
                        trackInteractor.trackInteractorStopTrack(context)
                        trackOutput.onStopTrack()
                    }
                )
            }
        } else if (trackTypes.size == 1) {
            onChooseTrackType(trackTypes.keys.first())
        } else if (trackTypes.size > 1) {
            trackOutput.showTrackTypeChooser(trackTypes.keys)
        }
    }

    override fun onStopTrack(
        context: Context,
        stopAnyway: Boolean
    ): TrackContract.ITrackInput.StopTrackResult {
        val result = stopTrack(context)
        // With stopAnyway, a track with too few points is stopped as well, but the caller still
        // gets NOT_ENOUGH_POINTS.
        if (result === TrackContract.ITrackInput.StopTrackResult.NOT_ENOUGH_POINTS && stopAnyway) {
            trackInteractor.trackInteractorStopTrack(context)
            trackOutput.onStopTrack()
        }
        return result
    }

    override fun onChooseTrackType(trackType: TrackType) {
        // Types that are missing from the map or have a null drawable are ignored. onCreateTrack
        // is reported only if the start succeeded.
        if (trackTypes[trackType] != null) {
            this.trackType = trackType
            if (startTrack(TrackKey(trackOutput.trackId, TrackType.toGeometryType(trackType)))) {
                trackOutput.onCreateTrack(trackType)
            }
        }
    }

    /**
     * stops the track if it has enough points
     * @return StopTrackResult contains information on action success
     */
    private fun stopTrack(context: Context): TrackContract.ITrackInput.StopTrackResult {
        return try {
            val trackLine = trackRepository.output?.trackLine
            // A missing track line or one with under two points, for example one point, is not
            // stopped.
            if (trackLine == null || trackLine.pointCount < 2)
                TrackContract.ITrackInput.StopTrackResult.NOT_ENOUGH_POINTS
            else {
                trackInteractor.trackInteractorStopTrack(context)
                trackOutput.onStopTrack()

                TrackContract.ITrackInput.StopTrackResult.SUCCESS
            }
        } catch (e: Exception) {
            // If reading the repository throws, the track is stopped anyway and reported as
            // SUCCESS.
            trackInteractor.trackInteractorStopTrack(context)
            trackOutput.onStopTrack()

            TrackContract.ITrackInput.StopTrackResult.SUCCESS
        }
    }


    override fun onParentStop(context: Context) {
        sub?.unsubscribe()
        sub = null
    }


    /**
     * Starts collecting points to the track
     * @param trackKey key of the track to start
     */
    private fun startTrack(trackKey: TrackKey): Boolean {
        // Refuses when a track is already running or the view has no context.
        if (isRunning) return false
        val context = trackView.trackViewGetContext() ?: return false
        trackInteractor.trackInteractorPrepareAndStartService(trackKey, context, trackView.mapView)
        // isRunning is checked again because asking the interactor to start does not guarantee
        // that a TrackLocationTask appeared. Only on success are the key and geometry type stored.
        return if (isRunning) { // if it manages to start the track
            isPanNeeded = true
            DebugLog.v("startTrack")
            DebugLog.loginInFile("startTrack")
            trackRepository.trackKey = trackKey
            geometryType = trackKey.type // set Track Type
            true
        } else false
    }


    override fun onParentFindViews() {
        // Hands the map's location and track managers to the interactor so it can drive them.
        val locationManager = trackView.mapView.getLocationManager()
        val trackManager = trackView.mapView.getTrackManager()
        trackInteractor.trackInteractorSetManagers(locationManager, trackManager)
    }

    private fun saveTrack(lastPoint: GeoPoint?) {
        // With no output or an invalid geometry nothing is reported, and the repository is
        // cleared.
        val output = trackRepository.output
        if (output != null) {
            val trackGeometry: Geometry? = output.geometry
            if (isGeometryValid(trackGeometry)) {
                try {
                    // The last point is appended only when it differs from the geometry's final
                    // point, which avoids a duplicated end point. The repository's refreshed
                    // output is then reported.
                    if (lastPoint != null && lastPoint != trackGeometry?.getPoint(trackGeometry.pointCount - 1)) {
                        trackGeometry?.addPoint(lastPoint)
                        trackRepository.addLastPoint(lastPoint)
                        trackRepository.output?.let { trackOutput.onSaveTrack(it) }
                    } else trackOutput.onSaveTrack(output)
                } catch (e: Exception) {
                    // The repository is kept so the recorded track is not lost.
                    DebugLog.d("saveTrack: ${e.message}")
                    return
                }
            }
        }
        trackRepository.clearRepositoryAsync()
    }

    /**
     * Validates Geometry. Returns false if at least one part of the geometry is invalid.
     * Line/Polygon must have at least 2/3 points respectively; empty geometries and
     * multipoints are invalid.
     *
     * @return true if geometry structure is valid, and false else
     */
    private fun isGeometryValid(geom: Geometry?): Boolean {
        // Example: a polygon with parts of four and two points fails on the second part, while a
        // polyline with zero parts passes because its loop never runs.
        if (geom == null) return false

        val count = geom.partCount

        val geometryType: Geometry.Type = geom.type ?: return false

        when (geometryType) {
            // A POINT with no parts and no points is invalid; otherwise every part needs at least
            // one point.
            Geometry.Type.POINT -> if (count == 0 && geom.pointCount == 0) return false else for (i in 0 until count) if (geom.getPoints(i).size < 1) return false

            Geometry.Type.POLYLINE -> for (i in 0 until count) if (geom.getPoints(i).size < 2) return false

            Geometry.Type.POLYGON -> {
                if (count == 0) return false
                for (i in 0 until count) if (geom.getPoints(i).size < 3) return false
            }

            Geometry.Type.EMPTY, Geometry.Type.MULTIPOINT -> return false

            else -> {}
        }

        return true
    }
}
