/*
 * Turns incoming GPS fixes into a smoothly animated marker position and heading. setLocation
 * checks each fix against the jump statistics in LocationFilteringData. It then either snaps both
 * the current and the target RenderData to the fix, or moves only the target and sets an animation
 * duration. setCompassAngle steers the heading while no movement bearing is active. Each call to
 * run steps current toward target through move, draws it on the weakly held renderer and passes a
 * smoothed LocationResult to listeners on the UI thread. Until the first setLocation, run does
 * nothing.
 */
package com.landelin.elitemap

import android.location.Location
import com.zenvozo.carrymap.gps.LocationListener
import com.zenvozo.carrymap.gps.LocationResult
import com.zenvozo.carrymap.sdk.SDK
import com.zenvozo.carrymap.sdk.SDKObservable
import com.zenvozo.carrymap.sdk.map.renderer.LocationRenderer
import com.zenvozo.carrymap.sdk.util.SDKUtils
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.Calendar
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sqrt

class LocationEngine {

    companion object {
        /**
         * When false, fixes that jump too far are still counted and reported to the listener but
         * are no longer dropped.
         */
        var needsFiltering: Boolean = true

        /**
         * Compared with Location.distanceTo, so it is in metres; a jump at least this large is
         * applied without animation.
         */
        private const val MOVE_INSTANTLY_IF_DISTANCE_SINCE_SET_LOCATION = 1000L
        private const val SEC_TO_MSEC = 1000.0
        /**
         * 60 * 1000.0 = 60000 ms, the gap between fixes at or beyond which the marker snaps
         * instead of animating.
         */
        private const val MOVE_INSTANTLY_IF_TIME_SINCE_SET_LOCATION_MSEC = 60 * SEC_TO_MSEC

        /**
         * In move, each step turns elapsed/500 of the remaining angle, so a 20 ms step covers 4%
         * of it.
         */
        private const val ARROW_ROTATE_TO_TARGET_TIME = 500L

        /**
         * Caps moveTime, so fixes that arrive 5000 ms apart still animate over 2000 ms.
         */
        var ANIMATION_MAX_DURATION: Long = 2000

        var ROTATE_TO_MOVE_DIRECTION_SPEED_KM_BY_HOUR: Long = 1
        private const val KM_TO_M: Long = 1000
        /**
         * Hysteresis: the movement bearing switches on above 1 km/h and off below 0.6 km/h.
         * Between the two it keeps its previous state.
         */
        private const val SPEED_HYSTERESIS_FACTOR = 0.6

        /**
         * Wraps into [-180, 180], for example 350 -> -10 and -190 -> 170; exactly ±180 is left as
         * is.
         */
        private fun formatAngle(angle: Double): Double {
            var oAngle = angle
            while(oAngle > 180){
                oAngle -= 360
            }
            while(oAngle < -180){
                oAngle += 360
            }
            return oAngle
        }
    }

    /**
     * Returns null both when the weak referent was collected and when the renderer is disposed, so
     * callers only need a null check.
     */
    var locationRenderer: LocationRenderer?
        get() {
            val r = _locationRenderer?.get()
            return if(r == null || r.isDispose()){
                null
            }else{
                r
            }
        }
        set(value) {
            _locationRenderer = if(value == null){
                null
            }else{
                WeakReference<LocationRenderer>(value)
            }
        }

    @Volatile
    private var _locationRenderer: WeakReference<LocationRenderer>? = null
    /**
     * current is the animated position that gets drawn, and target is where the animation heads;
     * both start at 0,0 with angle 0.
     */
    val current: SDKObservable<RenderData> = SDKObservable<RenderData>(RenderData(0.0, 0.0, 0.0))
    val target: SDKObservable<RenderData> = SDKObservable<RenderData>(RenderData(0.0, 0.0, 0.0))

    private val filteringData = LocationFilteringData()

    /**
     * moveTime in ms
     */
    @Volatile
    private var moveTime: Long = 0
    /**
     * Starts at 0, so the first run sees a huge elapsed time, which move clamps to 20 ms.
     */
    @Volatile
    private var lastRunIterationTime: Long = 0

    @Volatile
    private var targetLocation: LocationResult? = null

    @Volatile
    private var compassAngle: Double = 0.0

    @Volatile
    private var moveBearing: Double? = null

    /**
     * Cleared on every setLocation, which forces run to draw and notify once even when current is
     * already close to target.
     */
    @Volatile
    private var didSet = false

    var filteringListener: FilteringListener? = null

    private val observable = Observable()

    /**
     * android.database.Observable throws on a null or already registered observer; swallowing that
     * makes duplicate registration a no-op.
     */
    fun addListener(listener: LocationListener){
        try{
            observable.registerObserver(listener)
        }catch (e: Exception){
        }
    }

    fun removeListener(listener: LocationListener){
        try{
            observable.unregisterObserver(listener)
        }catch (e: Exception){
        }
    }

    @Synchronized
    fun setCompassAngle(newAngle: Double){
        // Compass readings are ignored until the first fix has arrived.
        if (targetLocation == null) return
        compassAngle = formatAngle(newAngle)
        applyTargetAngle()
    }

    private fun applyTargetAngle(){
        val t = target.currentValue
        // A movement bearing, when present, takes priority over the compass; only the target angle
        // changes, and current turns toward it in move.
        val toSet = moveBearing ?: compassAngle
        if(t.angle == toSet) return
        target.accept(RenderData(t.latitude, t.longitude, toSet))
        locationRenderer?.invalidate()
    }

    @Synchronized
    fun setLocation(result: LocationResult, instantly: Boolean) {
        didSet = false
        // The first fix has nothing to animate from, so it snaps.
        val tempTargetLocation = targetLocation ?: run {
            setInstantly(result)
            return
        }
        // Fixes older than the current target are dropped; equal timestamps fall through and are
        // dropped below as less than 10 ms newer.
        if (tempTargetLocation.location.time > result.location.time) return
        if (instantly) {
            setInstantly(result)
            return
        }

        val newLocation = result.location
        val timeSinceSetLocation = newLocation.time - tempTargetLocation.location.time
        // Also keeps the speed division below away from a near-zero time.
        if(timeSinceSetLocation < 10) return
        val distanceBetweenLocations = tempTargetLocation.location.distanceTo(newLocation).toDouble()

        val hasStatistics = filteringData.hasStatistics
        val maxCorrectDistance = if(hasStatistics) {
            filteringData.maxCorrectDistanceInMeters(timeSinceSetLocation)
        }else{
            0.0
        }
        // Without statistics the limit is 0, so needsSkip is true for any movement, but the
        // hasStatistics check below stops that from skipping anything.
        val needsSkip = distanceBetweenLocations > maxCorrectDistance
        // Counts every fix that reaches this point, skipped or accepted.
        filteringData.locationsCount++

        if(needsFiltering && hasStatistics && needsSkip) {
            filteringListener?.onUpdateFilteringData(filteringData, newLocation, distanceBetweenLocations, maxCorrectDistance, true)
            // Incremented after the listener call, so the listener sees the count from before this
            // skip.
            filteringData.skippedCount++
            return
        }else{
            filteringListener?.onUpdateFilteringData(filteringData, newLocation, distanceBetweenLocations, maxCorrectDistance, false)
            filteringData.skippedCount = 0
        }

        // The marker animates only when the gap is under 60000 ms and the jump under 1000 m;
        // otherwise it snaps.
        if (!(timeSinceSetLocation >= MOVE_INSTANTLY_IF_TIME_SINCE_SET_LOCATION_MSEC
                        || distanceBetweenLocations >= MOVE_INSTANTLY_IF_DISTANCE_SINCE_SET_LOCATION)
        ) {
            val currentButTarget = target.currentValue
            target.accept(
                RenderData(
                    newLocation.getLatitude(), newLocation.getLongitude(),
                    currentButTarget.angle
                )
            )

            // Fixes 1000 ms apart animate over 1000 ms, and fixes 5000 ms apart over the 2000 ms
            // cap.
            moveTime = min(ANIMATION_MAX_DURATION, timeSinceSetLocation)
            // Only animated moves feed the average; snapped and skipped fixes do not.
            filteringData.addToAverage(distanceBetweenLocations)

            val bearing = formatAngle(tempTargetLocation.location.bearingTo(newLocation).toDouble())

            // For example, 10 m in 1000 ms gives 10 / 1.0 * 3.6 = 36 km/h.
            val speedKmH = distanceBetweenLocations/(timeSinceSetLocation/SEC_TO_MSEC)*3.6
            moveBearing = if(speedKmH > ROTATE_TO_MOVE_DIRECTION_SPEED_KM_BY_HOUR){
                bearing
            }else if(speedKmH < ROTATE_TO_MOVE_DIRECTION_SPEED_KM_BY_HOUR * SPEED_HYSTERESIS_FACTOR){
                null
            }else if(moveBearing == null){
                // At 0.8 km/h the bearing stays null if it was already null, or follows the new
                // bearing if it was set.
                null
            }else{
                bearing
            }

            // Skipped fixes never reach this line, so the next distance is measured from the last
            // accepted fix.
            targetLocation = result
            applyTargetAngle()
            locationRenderer?.invalidate()
        } else {
            setInstantly(result)
        }
    }

    fun run(){
        val now = System.currentTimeMillis()
        // This value is in milliseconds despite its name.
        val secsElapsed = now - lastRunIterationTime
        // The volatile field is read once, so one iteration works with a single fix even if
        // setLocation replaces it concurrently.
        val targetLocation0 = targetLocation
        val targetLocation = targetLocation0?.location
        if(targetLocation != null) {
            val target0 = target.currentValue
            val current = current.currentValue

            if (!target0.isClose(current) || !didSet) {
                // Locking this instance keeps move from seeing a target and moveTime that
                // setLocation has only half updated.
                val newCurrent: RenderData = synchronized(this) {
                    move(secsElapsed, target.currentValue, this.current.currentValue).also { this.current.accept(it) }
                }

                val renderer = locationRenderer
                if (renderer != null && !renderer.isDispose()) {
                    // The angle is negated for the renderer; altitude, accuracy and fix type come
                    // from the latest raw fix.
                    renderer.drawLocation(
                        newCurrent.latitude, newCurrent.longitude,
                        targetLocation.getAltOrNull(), (-newCurrent.angle), targetLocation.getAccuracy().toDouble(),
                        targetLocation0!!.fixType
                    )
                }

                // Copies the raw fix but substitutes the animated position and heading, so
                // listeners see the smoothed marker.
                val current = Location(targetLocation)
                current.setLatitude(newCurrent.latitude)
                current.setLongitude(newCurrent.longitude)
                current.setBearing(newCurrent.angle.toFloat())
                val resultLocation = LocationResult(current, targetLocation0!!.fixType)
                observable.notifyLocationChanged(resultLocation)
                didSet = true
            } else {
                // already at the target, the iteration time is left unchanged
                return
            }

        }
        // Because the idle branch returns before this line, the first iteration after an idle
        // spell sees a large elapsed time, which move clamps to 20 ms.
        lastRunIterationTime = now
    }

    /**
     * Jumps both current and target to the fix, keeping the old target angle. Clearing moveBearing
     * hands the heading back to the compass. moveTime keeps its previous value.
     */
    private fun setInstantly(newLocation: LocationResult){
        targetLocation = newLocation
        val currentButTarget = target.currentValue
        val newLocation = newLocation.location
        target.accept(
            RenderData(
                newLocation.getLatitude(), newLocation.getLongitude(),
                currentButTarget.angle
            )
        )
        current.accept(
            RenderData(
                newLocation.getLatitude(), newLocation.getLongitude(),
                currentButTarget.angle
            )
        )
        moveBearing = null
        locationRenderer?.invalidate()
    }

    private fun move(secsElapsed: Long, target: RenderData, current: RenderData): RenderData {
        // don't want to interpret time on breaks
        val msElapsed = if (secsElapsed > 100) { 20L } else { secsElapsed } // 20 is frame duration
        // Each step covers msElapsed/moveTime of the remaining distance, not of the original one,
        // so the marker eases in and slows as it nears the target.
        val deltaLatFull = target.latitude - current.latitude
        val deltaLonFull = target.longitude - current.longitude

        val deltaAngle = formatAngle(target.angle - current.angle)

        val timeMultiplier = msElapsed.toDouble()
        // step proportional to the elapsed part of the animation time, never beyond the target
        val deltaLatStep = deltaLatFull * timeMultiplier / moveTime
        // With moveTime 1000, a 20 ms step and 0.001° left, the step is 0.00002°. When moveTime is
        // 0 or the step would overshoot, the whole remainder is applied.
        val deltaLat = if (moveTime > 0.001 && Math.abs(deltaLatStep) < Math.abs(deltaLatFull)) deltaLatStep else deltaLatFull
        val deltaLonStep = deltaLonFull * timeMultiplier / moveTime
        val deltaLon = if (moveTime > 0.001 && Math.abs(deltaLonStep) < Math.abs(deltaLonFull)) deltaLonStep else deltaLonFull
        // A 20 ms step with 90° remaining turns 20 * 90 / 500 = 3.6°, wrapped so it takes the
        // shorter direction.
        val deltaAngleToChange = formatAngle(timeMultiplier * deltaAngle / ARROW_ROTATE_TO_TARGET_TIME)

        val deltaAngleSign = formatAngle(deltaAngle)
        val deltaAngleStep = if (Math.abs(deltaAngleToChange) < Math.abs(deltaAngleSign)) deltaAngleToChange else deltaAngleSign
        return RenderData(
            current.latitude + deltaLat,
            current.longitude + deltaLon,
            formatAngle(current.angle + deltaAngleStep)
        )
    }

    interface FilteringListener{
        fun onUpdateFilteringData(filteringData: LocationFilteringData, location: Location, distanceBetweenLocationsInMeters: Double, maxCorrectDistanceInMeters: Double, didSkip: Boolean)
    }

    /**
     * Delivery runs on the UI thread and is throttled to once per 1000 ms; updates inside that
     * window are dropped, not queued.
     */
    private class Observable : android.database.Observable<LocationListener>() {

        @Volatile
        private var _notifyDate: Long? = null

        fun notifyLocationChanged(location: LocationResult){
            SDKUtils.runOnUIThread {
                val now = Calendar.getInstance().timeInMillis
                if(_notifyDate == null || (now - _notifyDate!!) >= 1000) {
                    _notifyDate = now
                    try {
                        synchronized(mObservers) {
                            var i = mObservers.size - 1
                            // Iterates from the end, and an exception from one observer is logged
                            // without stopping delivery to the rest.
                            while (i >= 0) {
                                try {
                                    mObservers.get(i)?.onLocationChanged(location)
                                } catch (e: Exception) {
                                    SDK.logException(e)
                                }
                                i--
                            }
                        }
                    } catch (e: Exception) {
                        SDK.logException(e)
                    }
                }
            }
        }
    }

    data class RenderData(val latitude: Double, val longitude: Double, val angle: Double) : Serializable {
        /**
         * Treats null as not close, so run keeps animating.
         */
        fun isClose(other: RenderData?): Boolean {
            if (other == null) {
                return false
            }
            // The position tolerance et is in metres, and the angle tolerance ea is in degrees.
            val et = 0.2
            val ea = 0.1
            val radius = 6371000 // radius of the earth in m
            val lat1 = other.latitude
            val lat2 = latitude
            val dLat = (lat1 - lat2) * PI / 180.0
            // Flat-earth approximation in which the longitude difference is scaled by
            // cos(latitude); 0.000001° of latitude is about 0.11 m, which is within et.
            val dLon = (other.longitude - longitude) * PI / 180.0 * cos(lat2 * PI / 180.0)
            val d = radius * sqrt(dLat * dLat + dLon * dLon) // Distance in meters
            val deltaAngle = abs(formatAngle(angle - other.angle))
            // Both position and angle must be within tolerance, so a pending rotation alone keeps
            // run animating.
            return d <= et && deltaAngle < ea
        }
    }

}
