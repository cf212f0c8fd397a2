/*
 * Drives the target feature: a chosen point is stored in the target repository, a
 * TargetLocationTask for it is registered with the location task service, and a BearingManager
 * tracks direction toward it. onStart subscribes to the task list and clears the stored point
 * whenever no target task remains; onStop unsubscribes and resets the target button and compass.
 * resume refreshes the bearing preset from settings and then reapplies or clears the stored point.
 * Screen mode turns full only once GPS tracking starts for a point and returns to standard when a
 * started target is removed.
 */
package com.zenvozo.cm_target

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.sdk.IObservable
import com.zenvozo.carrymap.sdk.IObserver
import com.zenvozo.carrymap.sdk.LocationTaskEntry
import com.zenvozo.carrymap.sdk.LocationTasksService
import com.zenvozo.carrymap.sdk.subscribeAndCall
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cmstandard_settings.MeasureUnits
import com.zenvozo.cmstandard_settings.SettingsManager
import com.zenvozo.carrymap.sdk.TrackLocationTask

/**
 * Презентер модуля
 */
class TargetPresenter(private val view: ITargetParentView, private val targetRepository: ITargetRepository) : ITargetPresenter {

    private var locationSubscription: IObservable.ISubscription? = null
    /**
     * Holds the preset (units, circular ruler, pan mode, target point) that resume fills and
     * isTargetStarted reads.
     */
    private val bearingManager = BearingManager(view)
    private var screenMode = ITargetPresenter.ScreenMode.STANDART_MODE
    override fun getScreenMode(): ITargetPresenter.ScreenMode {
        return screenMode
    }

    /**
     * Reads the bearing manager's preset rather than the repository, which addTargetFeature fills
     * even when tracking is not started.
     */
    override fun isTargetStarted(): Boolean {
        val preset = bearingManager.preset
        return preset.targetPoint != null
    }

    override fun resume() {
        //Load preset
        val preset = bearingManager.preset
        // Settings are read anew on each resume, so the unit and ruler choices reflect their
        // values at that moment.
        val settingsManager = SettingsManager(ADE.getContext())
        preset.useMiles = settingsManager.measureUnits == MeasureUnits.FEET
        preset.needsCircularRuler = settingsManager.isShowCircularRuler
        preset.panMode = view.panMode
        //Add target
        val targetPoint = targetRepository.targetPoint
        // A stored point is reapplied, which retries GPS tracking and full screen mode; without
        // one, any active direction tracking is stopped.
        if (targetPoint != null) {
            addTargetFeature(targetPoint)
        } else deleteTargetFeature()
    }

    override fun pause() {
        bearingManager.pause()
    }

    override fun onStart(context: AppCompatActivity, mapView: MapView) {
        // Guards against subscribing twice; onStop nulls the field so that a later onStart can
        // subscribe again.
        if (locationSubscription != null) return
        // Если задача цели пропала из списка задач, сбрасываем точку назначения
        locationSubscription = subscribeAndCall(LocationTasksService.controller, object : IObserver<Array<LocationTaskEntry>> {
            override fun onNext(next: Array<LocationTaskEntry>, previous: Array<LocationTaskEntry>) {
                if (next.firstOrNull { it.task is TargetLocationTask } == null) targetRepository.targetPoint = null
            }
        })
    }

    override fun onStop(context: Context, mapView: MapView?) {
        if (locationSubscription != null) locationSubscription!!.unsubscribe()
        locationSubscription = null
        view.targetFeatureView?.setTargetButton(false)
        // Shows a compass preset with no target point while keeping the current unit choice.
        view.targetFeatureView?.setCompassView(TargetPreset(null, false, bearingManager.preset.useMiles))
    }

    /**
     * Sets the service pending intent, replaces any target task with one for geoPoint, then
     * applies the point locally.
     */
    override fun addTargetFeature(context: AppCompatActivity, geoPoint: GeoPoint, mapView: MapView) {
        // Создадим пендинг интент для нашей задачи
        LocationTasksService.controller.pendingIntent = TrackUtils().getServicePendingIntent(context.intent, context.javaClass, context.applicationContext)
        val task = TargetLocationTask(geoPoint, SettingsManager(ADE.getContext()))
        // Заменим задачу, если она уже была добавлена
        LocationTasksService.controller.removeTask(TargetLocationTask::class.java)
        LocationTasksService.controller.addTask(task)
        addTargetFeature(geoPoint)
    }

    /**
     * Установка точки назначения и запуск слежения за направлением
     */
    private fun addTargetFeature(geoPoint: GeoPoint) {
        targetRepository.targetPoint = geoPoint
        val locationProvider = view.mapView?.locationManager?.locationProvider
        // Without a provider, or with GPS off, the point is only stored: there is no tracking, no
        // start event and no switch to full screen mode.
        if (locationProvider != null && locationProvider.isGPSEnabled) {
            locationProvider.startTrack(null)
            CMBasic.logEvent("target_start")
            bearingManager.startDirectionTracking(geoPoint)
            setScreenMode(ITargetPresenter.ScreenMode.FULL_MODE)
        }
    }

    /**
     * Public removal: besides clearing state, it removes the target task from the service and
     * resets the pan mode, which the private variant called from resume does not do.
     */
    override fun deleteTargetFeature(context: Context) {
        deleteTargetFeature()
        // Удаление задачи из очереди задач
        LocationTasksService.controller.removeTask(TargetLocationTask::class.java)
        // После снятия метки режим перемещения сбросится
        view.resetPanMode()
    }

    private fun deleteTargetFeature() {
        targetRepository.targetPoint = null
        val preset = bearingManager.preset
        // Captured before stopDirectionTracking, so the end event and the return to standard mode
        // happen only when tracking had a target.
        val targetPoint = preset.targetPoint
        bearingManager.stopDirectionTracking()
        if (targetPoint != null) {
            CMBasic.logEvent("target_end")
            setScreenMode(ITargetPresenter.ScreenMode.STANDART_MODE)
        }
    }

    override fun onTrackStateDidChange(trackIsRunning: Boolean) {
        view.targetViewUpdate { state ->
            state.applyTrackGeometry(null)
            state.trackModeIsAvailable = trackIsRunning && isTargetStarted()
            // When the track stops while the bar shows TRACK, the bar falls back to TARGET; other
            // bar modes are kept.
            state.barMode = if (!trackIsRunning && state.barMode === TargetState.BarMode.TRACK) TargetState.BarMode.TARGET else state.barMode
        }
    }

    override fun onTrackGeometryDidUpdate(geometry: Geometry?) {
        view.targetViewUpdate { it.applyTrackGeometry(geometry) }
    }

    override fun onModeSwitcherDidClick() {
        CMBasic.logEvent("target_measure_change")
        view.targetViewUpdate { state ->
            state.barMode = when(state.barMode) {
                TargetState.BarMode.TARGET -> TargetState.BarMode.APPROACHING
                // The cycle is TARGET, then APPROACHING, then TRACK only if available, then back
                // to TARGET.
                TargetState.BarMode.APPROACHING -> if (state.trackModeIsAvailable) TargetState.BarMode.TRACK else TargetState.BarMode.TARGET
                TargetState.BarMode.TRACK -> TargetState.BarMode.TARGET
            }
        }
    }

    // Переключение между режимами отображения элементов на экране
    private fun setScreenMode(mode: ITargetPresenter.ScreenMode) {
        // Repeated calls with the current mode do nothing, so the view resets and pan mode changes
        // run once per transition.
        if (screenMode === mode) return
        screenMode = mode
        when (mode) {
            ITargetPresenter.ScreenMode.STANDART_MODE -> {
                view.targetViewUpdate { state -> state.trackModeIsAvailable = false }
                view.setScreenMode(ITargetPresenter.ScreenMode.STANDART_MODE, false)
                view.resetNavigationSymbol()
            }
            ITargetPresenter.ScreenMode.FULL_MODE -> {
                // Track mode is offered only when a TrackLocationTask is already in the service's
                // current task list.
                view.targetViewUpdate { state -> state.trackModeIsAvailable = LocationTasksService.controller.currentValue.firstOrNull { it.task is TrackLocationTask }?.task is TrackLocationTask }
                view.setScreenMode(ITargetPresenter.ScreenMode.FULL_MODE, false)
                view.panMode = PanMode.NAVIGATION
            }
        }
    }
}
