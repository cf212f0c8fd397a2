/*
 * Wraps one of two location backends, Google or system, behind ILocationProvider, and starts
 * updates only once permission, backend availability and device settings all pass. Any missing
 * requirement goes to RestrictionsPresenter, whose delegate callbacks call startUpdating again or
 * fail the pending action. A pending action receives results until it returns true; meanwhile
 * updates are asked for every 100 ms and a 15-second timer sends a timeout failure. Fixes from the
 * active service go through handleCallback, get an MSL altitude, are stored in _lastResult and
 * sent to listeners through LocationObservable. After each fix the intervals are recomputed, and
 * updates restart only when the service reports that the intervals changed.
 */
package com.zenvozo.carrymap.gps.provider

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.zenvozo.carrymap.gps.FailedResult
import com.zenvozo.carrymap.gps.FailedResult.Reason
import com.zenvozo.carrymap.gps.FixType
import com.zenvozo.carrymap.gps.ILocationResult
import com.zenvozo.carrymap.gps.IRestrictionsResultHandler
import com.zenvozo.carrymap.gps.LocationListener
import com.zenvozo.carrymap.gps.LocationObservable
import com.zenvozo.carrymap.gps.LocationResult
import com.zenvozo.carrymap.gps.RestrictionsPresenter
import com.zenvozo.carrymap.gps.Settings
import com.zenvozo.carrymap.gps.locationOrNull
import com.zenvozo.carrymap.gps.provider.LocationService.ServiceType
import com.zenvozo.carrymap.gps.setupMslAltitude
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import kotlin.math.min

class SystemLocationProvider(context: Context, private var _settings: Settings = Settings()) :
    ILocationProvider,
    RestrictionsPresenter.IDelegate {

    companion object {
        /**
         * Either fine or coarse location is enough; both denied gives false.
         */
        fun isPermissible(context: Context): Boolean {
            val fineLocPermission = ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            val coarseLocPermission = ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            return fineLocPermission == PackageManager.PERMISSION_GRANTED
                    || coarseLocPermission == PackageManager.PERMISSION_GRANTED
        }

        fun isSettingsEnabled(context: Context): Boolean {
            // Without a LocationManager the answer is false; otherwise the GPS provider or the
            // network provider being on is enough.
            val locManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                ?: return false
            val isEnabledGPS = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val isEnabledNetwork = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            return isEnabledGPS || isEnabledNetwork
        }

        fun isGPSEnabled(context: Context): Boolean {
            if (!isPermissible(context)) return false
            // The found service is used only as a presence check: any available ServiceType
            // passes, not only the active one.
            ServiceType.values().find { it.isAvailable(context) } ?: return false
            return isSettingsEnabled(context)
        }

        fun isBackgroundPermissible(context: Context): Boolean {
            // Before Android 10 there is no separate background location permission, so older
            // devices always pass.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                    ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
        }

        fun arePermissionsGranted(
            context: Context,
            includeBackground: Boolean
        ): Boolean {
            return if (includeBackground) {
                isPermissible(context)
                        && isBackgroundPermissible(context)
            } else {
                isPermissible(context)
            }
        }
    }

    /**
     * Its delegate is this provider, set in init, so its permission, settings and Google results
     * come back through the IDelegate overrides below.
     */
    private val _restrictionsPresenter = RestrictionsPresenter()
    /**
     * Pending consumer of results; it returns true once satisfied, and finishAction then clears it
     * and drops back to regular intervals.
     */
    private var _action: ((ILocationResult) -> Boolean)? = null

    private var _timeoutTimer: Timer? = null

    private val _timeout: Long = 15 * 1000

    /**
     * Last map scale from onMapContextChanged; while null, getInterval skips all map-based
     * adjustment.
     */
    private var _scale: Double? = null
    private val _minScale = 30_000.0

    private var _mapContextTimer: Timer? = null
    /**
     * When false, getInterval jumps straight to maxTimeForUpdate.
     */
    private var _isMapContextContained = true
    private var _isTracked: Boolean = false
    private var _lastResult: LocationResult? = null

    private val _observable = LocationObservable()

    /**
     * Starts as GOOGLE; startUpdating falls back to SYSTEM when Google is unavailable, and
     * onGoogleServicesAvailableResult switches back.
     */
    private var _activeType = ServiceType.GOOGLE
    /**
     * Looked up from _allServices on every access, so changing _activeType changes the backend
     * used by all later calls.
     */
    val activeService: LocationService
        get() = _allServices.first { it.type == _activeType }

    /**
     * Unlike isGPSEnabled, only the active service's availability counts here.
     */
    private val isEnabled: Boolean
        get() {
            if (!isPermissible) return false
            val enabled = activeService.type.isAvailable(context)
            if (!enabled) return false
            return isSettingsEnabled
        }

    private val isSettingsEnabled: Boolean
        get() = Companion.isSettingsEnabled(context)
    private val isPermissible: Boolean
        get() = Companion.isPermissible(context)

    private val isBackgroundPermissible: Boolean
        get() = Companion.isBackgroundPermissible((context))

    private val _allServices = listOf<LocationService>(
        GoogleService(context = context, provider = this),
        SystemService(context = context, provider = this)
    )

    internal var context: Context = context

    /**
     * Held weakly, so the presenter does not keep this provider alive.
     */
    init {
        _restrictionsPresenter.delegate = WeakReference(this)
    }

    /**
     * Checks run in order: all enabled means start at once; missing permission means ask; an
     * unavailable service means fall back to SYSTEM; then additional settings are checked
     * asynchronously. Before each prompt the action is stored in _action so the delegate callbacks
     * can resume with it.
     */
    fun startUpdating(
        activity: Activity?,
        action: ((ILocationResult) -> Boolean)?
    ) {

        // Clears earlier requests so a restart does not stack a second subscription.
        activeService.removeUpdates()

        // If everything is enabled - just start updating
        // Otherwise -  present the handling view
        val isEnabled = isEnabled
        if (isEnabled) {
            requestUpdates(action)
            return
        }

        // Request permission for services when it is possible to ask
        if (!isPermissible) {
            _action = action
            _restrictionsPresenter.presentPermissionsRequest(activity)
            return
        }

        // Check service availability
        val service = _activeType
        if (!service.isAvailable(context)) {
            _action = action

            // If user have requested Google Services but their absent
            // do actions to switch service to another one
            if (service === ServiceType.GOOGLE) {
                _restrictionsPresenter.presentGoogleServicesAvailability(activity)
            }
            // The fallback is set even while the Google dialog is shown, and the settings check
            // below runs against the system service.
            _activeType = ServiceType.SYSTEM
        }

        // Request location settings
        activeService.checkAdditionalSettings { err ->
            err?.let {
                _action = action
                _restrictionsPresenter.presentSettingsRequest(it, activity)
            } ?: requestUpdates(action)
        }
    }

    /**
     * Does nothing and returns false when permission is gone or tracking is off. _isTracked is
     * cleared before sendLocationLost, so listeners see tracking already off.
     */
    fun stopUpdating(): Boolean {
        if (!isPermissible) return false
        if (!_isTracked) return false
        activeService.removeUpdates()
        _timeoutTimer?.cancel()
        _isTracked = false
        sendLocationLost()
        _observable.notifyStopTrack()
        return true
    }

    fun loadLastLocation(completion: (ILocationResult) -> Unit) {
        if (!isPermissible) {
            completion(FailedResult(FixType.LAST_KNOWN, Reason.Permission))
            return
        }
        // Unlike requestUpdates, which passes false here, this call passes true and hands results
        // straight to the caller rather than to handleCallback.
        activeService.loadLastLocation(true, completion)
    }

    private fun requestUpdates(
        action: ((ILocationResult) -> Boolean)? = null,
        needsLastKnown: Boolean = true,
        checkIntervalsChange: Boolean = false
    ) {
        this._action = action

        val isAction = action != null
        // A fresh action first gets a last-known fix through handleCallback, so it may be answered
        // before any live update arrives.
        if (isAction && needsLastKnown) {
            activeService.loadLastLocation(false, this::handleCallback)
        }

        // Enable updates
        val hasToUpdate = updateIntervals(isAction)
        // With checkIntervalsChange set, unchanged intervals keep the running request, which
        // avoids a restart on every fix.
        if (checkIntervalsChange && !hasToUpdate) return

        activeService.removeUpdates()
        activeService.requestUpdates()
        _observable.notifyStartTrack(true, _lastResult)
        _isTracked = true

        // Any older timeout is always cancelled; only calls with an action arm a new one.
        _timeoutTimer?.cancel()
        if (!isAction) return

        // Set timer to learn, if updates can be stopped
        val timTask = object : TimerTask() {
            override fun run() {
                // TimerTask runs on a timer thread; posting to the main looper keeps finishAction
                // on the main thread with the rest of the state.
                Handler(Looper.getMainLooper()).post {
                    val res = FailedResult(FixType.NEWEST, Reason.Timeout)
                    finishAction(res)
                }
            }
        }
        val tim = Timer()
        _timeoutTimer = tim
        tim.schedule(timTask, _timeout)
    }

    private fun onMapContextChanged(contained: Boolean, scale: Double) {
        // Skipped unless tracking and enabled; the new context is applied only if intervals
        // actually change.
        if (!_isTracked) return
        if (!isEnabled) return

        _isMapContextContained = contained
        _scale = scale
        requestUpdates(action = _action, needsLastKnown = false, checkIntervalsChange = true)
    }

    private fun updateIntervals(forAction: Boolean): Boolean {

        // Get update interval
        val interval = getInterval(forAction)
        val fastestInterval = getFastestInterval(interval)

        // Update location service
        return activeService.tryUpdateIntervals(
            LocationService.UpdateIntervals(
                interval,
                fastestInterval
            )
        )
    }

    /**
     * Order of precedence: action gives 100 ms; a user TrackInterval wins next; then the map-based
     * default. Example with a default of 3000 at scale 75,000: (75000 − 30000) / 30000 = 1.5,
     * truncated to 1, plus 1 gives 2, so 2000 ms is added and the result is 5000, capped at
     * maxTimeForUpdate.
     */
    private fun getInterval(forAction: Boolean): Long {
        if (forAction) return 100 // Ask services to refresh location as often as they can
        val userInterval = Settings.TrackInterval
        if (userInterval != null) return userInterval
        // Only a known non-pedestrian result gives 3000 ms; no result or a pedestrian one uses
        // minTimeForUpdate.
        var defInterval = if (_lastResult?.isPedestrian == false) 3000L else _settings.minTimeForUpdate
        val scale = _scale ?: return defInterval
        if (!_isMapContextContained) return _settings.maxTimeForUpdate

        // Lengthen the interval as the map scale grows beyond the minimal one
        if (scale > _minScale) {
            val differencePart = ((scale - _minScale) / _minScale).toLong() + 1L
            val seconds = differencePart * 1_000
            defInterval = min(defInterval + seconds, _settings.maxTimeForUpdate)
        }
        return defInterval
    }

    internal fun finishAction(result: ILocationResult) {
        // An action that returns false stays pending and keeps receiving results.
        val active = _action ?: return
        val eventFinished = active(result)
        if (!eventFinished) return
        _action = null

        // Stop updates
        activeService.removeUpdates()
        updateIntervals(false)

        // The regular request is restarted only while all requirements still hold; otherwise
        // updates stay removed.
        if (!isEnabled) return
        activeService.requestUpdates()
        _observable.notifyStartTrack(true, _lastResult)
    }

    fun handleCallback(result: ILocationResult) {
        // Fixes older than the stored one are dropped; failures still reach listeners as location
        // lost but never call the action.
        if (!isLatest(result.locationOrNull)) return

        // Check result if it is an error.
        if (result is FailedResult) {
            applyLocation(result, null)
        } else {
            applyLocation(result) { finishAction(result) }
        }
    }

    private fun isLatest(location: Location?): Boolean {
        val lastLocation = _lastResult?.location
        // A missing location, no stored fix or a time of zero or less counts as latest; equal
        // timestamps are accepted.
        if (location == null || lastLocation == null || location.time <= 0L) return true
        return (location.time - lastLocation.time) >= 0L
    }

    private fun applyLocation(result: ILocationResult, completion: (() -> Unit)? = null) {
        // When not tracking, listeners are skipped but the completion still runs, so an action can
        // still finish.
        if (!_isTracked) return completion?.invoke() ?: return

        if (result is LocationResult) {
            // Listeners are told only after the altitude step calls back, so the fix is sent with
            // its MSL altitude.
            result.location.setupMslAltitude(context) {
                sendLocationChanged(result)
                completion?.invoke()
            }
        } else {
            sendLocationLost()
            completion?.invoke()
        }
    }

    private fun sendLocationLost() {
        _observable.notifyLocationLost(isTracked, isEnableProviders)
    }

    private fun sendLocationChanged(result: LocationResult) {
        if (!_isTracked) return
        _lastResult = result
        _observable.notifyLocationChanged(result)
        // Checked again because a listener may stop tracking while being notified.
        if (!_isTracked) return
        if (!isEnabled) return
        requestUpdates(action = _action, needsLastKnown = false, checkIntervalsChange = true)
    }

    private fun getFastestInterval(interval: Long): Long {
        // Examples: 3000 gives 2000, 10000 gives 5000, 100 gives 50, 40000 gives 20000.
        return when {
            interval in 2001..5000 -> 2000
            interval in 5001..20000 -> 5000
            else -> (interval / 2.0).toLong()
        }
    }

    /**
     * Result of the settings prompt: resume with the stored action, or fail it with the Settings
     * reason.
     */
    override fun onLocationSettingsChanged() {
        if (isEnabled) {
            requestUpdates(_action)
        } else {
            val res = FailedResult(FixType.NEWEST, Reason.Settings)
            finishAction(res)
        }
    }

    override fun onGoogleServicesAvailableResult(activity: Activity?) {
        // When Google is now available, the provider switches back to it and restarts with the
        // stored action.
        val isAvailable = ServiceType.GOOGLE.isAvailable(context)
        if (isAvailable) {
            activeService.removeUpdates()
            _activeType = ServiceType.GOOGLE
            startUpdating(activity, _action)
        } else {
            val res = FailedResult(FixType.NEWEST, Reason.GoogleServicesAvailable)
            finishAction(res)
        }
    }

    override fun onPermissionsResult(success: Boolean, activity: Activity?) {
        if (success) {
            startUpdating(activity, _action)
        } else {
            val res = FailedResult(FixType.NEWEST, Reason.Permission)
            finishAction(res)
        }
    }

    override fun getPermissionsGranted(includeBackground: Boolean): Boolean {
        return SystemLocationProvider.arePermissionsGranted(context, includeBackground)
    }

    override val restrictionsResultHandler: IRestrictionsResultHandler? get() {
        return (_restrictionsPresenter as IRestrictionsResultHandler)
    }

    override val priority: Int? get() {
        return 1
    }

    override val isEnableProviders: Boolean
        get() = isSettingsEnabled
    override val isReady: Boolean
        get() = true
    override val isGPSEnabled: Boolean
        get() = Companion.isGPSEnabled(context)
    override val isTracked: Boolean
        get() = _isTracked
    override val result: LocationResult?
        get() = this._lastResult
    /**
     * Cloned both ways, so callers can never change the internal settings object; a change made
     * while tracking restarts updates.
     */
    override var settings: Settings
        get() = _settings.clone()
        set(value) {
            this._settings = value.clone()
            _observable.notifyChangeSettings()
            if (_isTracked) startUpdating(null, _action)
        }
    override val hasAction: Boolean
        get() = _action != null

    override fun addListener(listener: LocationListener) {
        // Any exception from the observable is swallowed, so these calls never throw.
        try {
            _observable.registerObserver(listener)
        } catch (ex: Exception) {
        }
    }

    override fun removeListener(listener: LocationListener) {
        try {
            _observable.unregisterObserver(listener)
        } catch (ex: Exception) {
        }
    }

    override fun start(
        activity: Activity?,
        fragment: Fragment?,
        action: ((ILocationResult) -> Boolean)?
    ) {
        startUpdating(activity, action)
    }

    override fun getLastKnownLocation(completion: (ILocationResult) -> Unit) {
        loadLastLocation(completion)
    }

    override fun requestLocation() {
        // Sends the stored fix again; NEWEST becomes SAVED so listeners can tell it is a repeat.
        // With no stored fix, a last-known one is loaded instead.
        if (!_isTracked) return
        val lastResult = _lastResult
        if (lastResult == null) {
            loadLastLocation { applyLocation(it) }
            return
        }
        val fixType = when (lastResult.fixType) {
            FixType.NEWEST -> FixType.SAVED
            FixType.SAVED -> FixType.SAVED
            FixType.LAST_KNOWN -> FixType.LAST_KNOWN
        }
        val res = LocationResult(lastResult.location, fixType)
        applyLocation(res)
    }

    override fun startTrack(): Boolean {
        return startTrack(null)
    }

    override val isAvailableProviders: Boolean
        get() = isPermissible

    override fun startTrack(callback: ILocationProvider.PermissionCallback?): Boolean {
        if (_isTracked) return true
        // The default action finishes on the first result that is not LAST_KNOWN, which ends the
        // 100 ms phase. The return value is isEnabled at call time, even if startUpdating is still
        // waiting on a prompt.
        startUpdating(null, this._action ?: { it.fixType != FixType.LAST_KNOWN })
        return isEnabled
    }

    override fun stopTrack(): Boolean {
        return stopUpdating()
    }

    override fun onMapExtentChanged(contained: Boolean, scale: Double) {
        if (!_isTracked) return
        // Debounce: each call cancels the previous timer, so only the last extent within one
        // second is applied.
        _mapContextTimer?.cancel()
        val timTask = object : TimerTask() {
            override fun run() {
                Handler(Looper.getMainLooper()).post {
                    this@SystemLocationProvider.onMapContextChanged(contained, scale)
                }
            }
        }
        val tim = Timer()
        _mapContextTimer = tim
        tim.schedule(timTask, 1000)
    }

    override fun cancelAction() {
        // The timeout timer keeps running, but when it fires finishAction finds no action and
        // returns.
        if (_action != null) {
            _action = null
        }
    }
}
