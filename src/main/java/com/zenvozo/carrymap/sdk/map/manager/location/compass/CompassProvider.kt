/*
 * Derives a smoothed compass bearing from device sensors and pushes it to registered listeners.
 * `startTrack` registers one listener on the rotation-vector sensor, or on the accelerometer and
 * magnetometer when there is no rotation-vector sensor. Each event becomes a rotation matrix, is
 * remapped for the current display rotation and yields an azimuth in degrees. `publishBearing`
 * smooths that azimuth, updates `bearing` and `direction`, and notifies listeners only when the
 * value moves by at least half a degree. `stopTrack` unregisters the listener and clears the
 * filter state, and `startTrack` clears it again before a new session.
 */
package com.zenvozo.carrymap.sdk.map.manager.location.compass

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Build
import android.view.Display
import android.view.Surface
import android.view.WindowManager
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class CompassProvider(
    private val context: Context
) {

    private val sensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val observable = CompassObservable()

    /**
     * This is null when the device has no rotation-vector sensor, and `startTrack` then falls back
     * to the accelerometer and magnetometer pair.
     */
    private val rotationVectorSensor =
        sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

    /**
     * These hold the low-pass filtered x, y, z readings, which are only valid once the matching
     * `has...Reading` flag is true.
     */
    private val accelerometerReading = FloatArray(3)
    private val magnetometerReading = FloatArray(3)
    /**
     * The array has four slots so the scalar component can be rebuilt when a sensor reports only
     * x, y and z.
     */
    private val rotationVector = FloatArray(4)
    /**
     * These 3x3 matrices are reused for every event, so no array is allocated per reading.
     */
    private val rotationMatrix = FloatArray(9)
    private val remappedRotationMatrix = FloatArray(9)
    /**
     * Filled by `SensorManager.getOrientation`; index 0 holds the azimuth in radians.
     */
    private val orientationAngles = FloatArray(3)

    private var hasAccelerometerReading: Boolean = false
    private var hasMagnetometerReading: Boolean = false
    private var hasFilteredBearing: Boolean = false
    /**
     * These hold the running smoothed sine and cosine of the bearing. Filtering the components
     * instead of the angle avoids the jump at the 0/360 seam.
     */
    private var filteredSin: Double = 0.0
    private var filteredCos: Double = 0.0
    /**
     * NaN means nothing has been notified since the last reset, which forces the next bearing to
     * be sent.
     */
    private var lastNotifiedBearing = Float.NaN

    @Volatile
    var isTracked: Boolean = false
        private set
    @Volatile
    var direction: Direction? = null
        private set
    @Volatile
    var bearing: Float = 0f
        /**
         * The value starts at 0 before any tracking and becomes NaN after `stopTrack`;
         * `getBearing` checks for that NaN.
         */
        private set

    /**
     * Resolved once, on first use. Any exception, such as a context with no display, leaves the
     * value null, and `remapForDisplay` treats null as `ROTATION_0`.
     */
    private val display: Display? by lazy {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.display
            } else {
                @Suppress("DEPRECATION")
                (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)
                    ?.defaultDisplay
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Any exception from registration is discarded, so the caller never sees it.
     */
    fun addListener(listener: CompassListener) {
        try {
            observable.registerObserver(listener)
        }catch (_: Exception){}
    }

    /**
     * Any exception from unregistering is also discarded.
     */
    fun removeListener(listener: CompassListener) {
        try {
            observable.unregisterObserver(listener)
        }catch (_: Exception){}
    }

    /**
     * Gets compass bearing relative to the bearing from the first location to the second one
     *
     * @return float from 0 to 360 degree, or NaN when no bearing is known.
     */
    private fun getBearing(firstLocation: Location, secondLocation: Location): Float {
        // Reads the volatile field once, so the NaN check and the arithmetic use the same value.
        val currentBearing = bearing
        if (currentBearing.isNaN()) return Float.NaN

        // Subtracts the bearing from the first location to the second (`Location.bearingTo`, in
        // degrees east of north) and wraps the result into 0..360. For example, a bearing of 10
        // and a `bearingTo` of 100 give -90, which is reported as 270.
        return normalizeDegrees(currentBearing.toDouble() - firstLocation.bearingTo(secondLocation)).toFloat()
    }

    /**
     * Gets direction for current user location
     */
    fun getDirection(firstLocation: Location, secondLocation: Location): Direction {
        // After `stopTrack`, this passes NaN to `Direction.define`, because `bearing` is then NaN.
        return Direction.define(getBearing(firstLocation, secondLocation))
    }

    fun startTrack() {
        // Calling this again while tracking does nothing, so the listener is never registered
        // twice.
        if (isTracked) return

        // Clears readings from any earlier session so that old values are not blended into the new
        // bearing.
        resetFilter()
        if (rotationVectorSensor != null) {
            sensorManager.registerListener(
                sensorListener,
                rotationVectorSensor,
                SensorManager.SENSOR_DELAY_UI
            )
        } else {
            // In the fallback, each sensor is registered on its own and any sensor the device
            // lacks is skipped; both sensors deliver to the same listener.
            sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let { accelerometer ->
                sensorManager.registerListener(
                    sensorListener,
                    accelerometer,
                    SensorManager.SENSOR_DELAY_UI
                )
            }
            sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)?.let { magnetometer ->
                sensorManager.registerListener(
                    sensorListener,
                    magnetometer,
                    SensorManager.SENSOR_DELAY_UI
                )
            }
        }

        // The flag is set whether or not any sensor was found.
        isTracked = true
        observable.notifyStartTrack()
    }

    fun stopTrack() {
        if (!isTracked) return

        // A single call removes this listener from every sensor it was registered on, covering
        // both the rotation vector and the fallback pair.
        sensorManager.unregisterListener(sensorListener)

        isTracked = false
        resetFilter()
        // NaN marks the bearing as unknown until readings arrive after the next start.
        bearing = Float.NaN
        direction = Direction.NORTH

        observable.notifyStopTrack()
    }

    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // The fallback path returns null until both sensors have reported, and unknown sensor
            // types also give null; only non-null values are published.
            val currentBearing = when (event.sensor.type) {
                Sensor.TYPE_ROTATION_VECTOR -> bearingFromRotationVector(event)
                Sensor.TYPE_ACCELEROMETER,
                Sensor.TYPE_MAGNETIC_FIELD -> bearingFromAccelerometerAndMagnetometer(event)
                else -> null
            }

            currentBearing?.let(::publishBearing)
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    private fun resetFilter() {
        hasFilteredBearing = false
        hasAccelerometerReading = false
        hasMagnetometerReading = false
        lastNotifiedBearing = Float.NaN
    }

    private fun bearingFromRotationVector(event: SensorEvent): Double {
        // Sensors may report three values or more. Copying at most four keeps the copy in range,
        // and a shorter report leaves index 3 to be rebuilt below.
        val copiedValues = minOf(event.values.size, rotationVector.size)
        System.arraycopy(event.values, 0, rotationVector, 0, copiedValues)

        // Rebuild the scalar component when the sensor does not report it
        if (copiedValues < 4) {
            val x = rotationVector[0]
            val y = rotationVector[1]
            val z = rotationVector[2]
            // A rotation vector is a unit quaternion, so w = sqrt(1 - x² - y² - z²). Rounding can
            // push that sum below zero, so it is clamped to 0; for example, x=0.6, y=0, z=0.8
            // gives w=0.
            val w = 1f - x * x - y * y - z * z
            rotationVector[3] = if (w > 0f) sqrt(w) else 0f
        }

        SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector)
        return azimuthFromRotationMatrix()
    }

    private fun bearingFromAccelerometerAndMagnetometer(event: SensorEvent): Double? {
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                // The flag is passed before it is set, so the first reading from each sensor is
                // copied as-is instead of being blended with zeros.
                lowPass(event.values, accelerometerReading, hasAccelerometerReading)
                hasAccelerometerReading = true
            }

            Sensor.TYPE_MAGNETIC_FIELD -> {
                lowPass(event.values, magnetometerReading, hasMagnetometerReading)
                hasMagnetometerReading = true
            }
        }

        // Both sensors must have reported. `getRotationMatrix` returns false for unusable input
        // such as free fall, and that event is skipped.
        if (!hasAccelerometerReading || !hasMagnetometerReading) return null
        if (!SensorManager.getRotationMatrix(
                rotationMatrix,
                null,
                accelerometerReading,
                magnetometerReading
            )
        ) {
            return null
        }

        return azimuthFromRotationMatrix()
    }

    private fun azimuthFromRotationMatrix(): Double {
        SensorManager.getOrientation(remapForDisplay(), orientationAngles)

        // The azimuth runs from -π to π, so the degrees lie in -180..180; `publishBearing` later
        // wraps them into 0..360.
        return radiansToDegrees(orientationAngles[0])
    }

    private fun remapForDisplay(): FloatArray {
        // For display rotations of 90, 180 and 270, the device axes are remapped so the azimuth
        // follows the screen's top edge. `ROTATION_0`, or an unknown display, returns the matrix
        // unchanged.
        val (worldAxisForDeviceAxisX, worldAxisForDeviceAxisY) =
            when (display?.rotation ?: Surface.ROTATION_0) {
                Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
                Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
                Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
                else -> return rotationMatrix
            }

        return if (SensorManager.remapCoordinateSystem(
                rotationMatrix,
                worldAxisForDeviceAxisX,
                worldAxisForDeviceAxisY,
                remappedRotationMatrix
            )
        ) {
            remappedRotationMatrix
        } else {
            // If remapping fails, the unremapped matrix is used.
            rotationMatrix
        }
    }

    /**
     * An exponential low-pass filter over the three axes: after the first reading, each value
     * moves 20% toward the new sample, so a target of 10 and a source of 20 give 12.
     */
    private fun lowPass(source: FloatArray, target: FloatArray, hasPreviousValue: Boolean) {
        for (i in target.indices) {
            target[i] = if (hasPreviousValue) {
                target[i] + SENSOR_FILTER_ALPHA * (source[i] - target[i])
            } else {
                source[i]
            }
        }
    }

    private fun publishBearing(newBearing: Double) {
        val bearingRadians = Math.toRadians(newBearing)
        // The first bearing after a reset seeds the filter directly; later bearings move the sine
        // and cosine 25% toward the new value. For example, a filter at 350 and a new reading of
        // 10 give about 355, where blending the angle values would give 265.
        if (hasFilteredBearing) {
            filteredSin += BEARING_FILTER_ALPHA * (sin(bearingRadians) - filteredSin)
            filteredCos += BEARING_FILTER_ALPHA * (cos(bearingRadians) - filteredCos)
        } else {
            filteredSin = sin(bearingRadians)
            filteredCos = cos(bearingRadians)
            hasFilteredBearing = true
        }

        // `atan2` returns -180..180 degrees, and `normalizeDegrees` maps that into 0..360.
        val filteredBearing = normalizeDegrees(
            Math.toDegrees(atan2(filteredSin, filteredCos))
        ).toFloat()
        // `bearing` and `direction` are updated on every event, even when listeners are not
        // notified.
        bearing = filteredBearing
        direction = Direction.define(filteredBearing)

        // The change is measured along the shorter arc, so going from 359.8 to 0.1 counts as 0.3
        // degrees and is suppressed.
        if (
            !lastNotifiedBearing.isNaN() &&
            abs(shortestDelta(filteredBearing - lastNotifiedBearing)) < MIN_NOTIFIED_BEARING_CHANGE
        ) {
            return
        }
        lastNotifiedBearing = filteredBearing
        observable.notifyCompassChanged(direction, filteredBearing)
    }

    companion object {
        /**
         * The first two constants are the weights given to a new raw sample and to a new bearing;
         * the third is the notification threshold in degrees.
         */
        private const val SENSOR_FILTER_ALPHA = 0.2f
        private const val BEARING_FILTER_ALPHA = 0.25
        private const val MIN_NOTIFIED_BEARING_CHANGE = 0.5f

        private fun normalizeDegrees(angle: Double): Double {
            // Kotlin's `%` keeps the sign of the dividend, so -30 % 360 is -30, which is shifted
            // to 330; 360 itself becomes 0.
            val normalizedAngle = angle % 360
            return if (normalizedAngle < 0.0) normalizedAngle + 360 else normalizedAngle
        }

        private fun shortestDelta(angle: Float): Float {
            // The result lies in -180..180; for example, 358 becomes -2 and -270 becomes 90.
            var normalizedAngle = angle % 360f
            if (normalizedAngle > 180f) normalizedAngle -= 360f
            if (normalizedAngle < -180f) normalizedAngle += 360f
            return normalizedAngle
        }

        /**
         * A Float times an Int stays a Float, and dividing by the Double `PI` makes the result a
         * Double.
         */
        fun radiansToDegrees(angle: Float): Double = angle * 180 / PI
    }
}
