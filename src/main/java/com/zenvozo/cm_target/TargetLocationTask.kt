/*
 * Tracks progress toward a fixed target point as location fixes arrive, keeping two display
 * strings: the straight distance to the target and the average approach speed. updateLocation
 * takes the first fix as start point and time, then refreshes both strings on every fix.
 * getApproachingText compares the start and current distances to the target over the elapsed time.
 * dispose resets both strings to dashes, and notificationPart builds its text from destinationText
 * each time it is read.
 */
package com.zenvozo.cm_target

import android.location.Location
import com.zenvozo.carrymap.sdk.LocationTask
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.UnitConverter
import com.zenvozo.cm_settings.ISettingsManager
import java.util.Calendar
import java.util.GregorianCalendar
import kotlin.math.absoluteValue

class TargetLocationTask(
        val target: GeoPoint,
        val settings: ISettingsManager)
    : LocationTask() {

    /**
     * Volatile, so a value written in updateLocation is visible to any thread that reads it; only
     * this class assigns it.
     */
    @Volatile var destinationText: String = "--"
        private set
    @Volatile var approachingText: String = "--"
        private set
    /**
     * Rebuilt on every read and null while NotificationResources.shared is null; assigned values
     * are discarded.
     */
    override var notificationPart: NotificationPart?
        get() = NotificationResources.shared?.let {
            NotificationPart("${it.msgToTargetDistance}: $destinationText", it.msgToTargetDistance, 1)
        }
        set(value) {
        }
    override val priority = Priority.MAJOR
    override val taskId: String
        get() = javaClass.name

    /**
     * Reset on the first fix, together with startPoint, so the speed is averaged from the time of
     * that fix.
     */
    private val startTime = GregorianCalendar()
    /**
     * Stays null until the first fix; dispose does not clear it, so the speed keeps averaging from
     * that first fix.
     */
    private var startPoint: GeoPoint? = null

    override fun dispose() {
        destinationText = "--"
        approachingText = "--"
    }

    override fun updateLocation(
        location: Location,
        previous: Location?,
        completion: (TaskResult) -> Unit
    ) {
        // Посчитаем математические значения целевой точки сейчас
        // Если стартовая точка отсутствует, возьмем ее по первому фиксу
        if (startPoint == null) {
            startPoint = GeoPoint(location, target.spatialReference)
            startTime.timeInMillis = System.currentTimeMillis()
        }
        // Расчет расстояния от точки локации до точки назначения
        val lengthText = getLengthText(
            location,
            target
        )
        // если startPoint у нас пустой, то показываем тесктом прочерк
        val approachingText = startPoint?.let {
            // Расчет скорости сближения с целью
            getApproachingText(
                location,
                it,
                target,
                startTime
            )
        } ?: "--"
        // Передаем сигнал в UI
        destinationText = lengthText
        this.approachingText = approachingText
        completion(TaskResult.SKIP())
    }

    private fun getLengthText(current: Location, target: GeoPoint): String {
        val spatialReference = target.spatialReference
        val currentPoint = GeoPoint(current, spatialReference)
        // A two-point polyline from the current position to the target, whose covered length is
        // formatted according to the settings.
        val geometry = Geometry(Geometry.Type.POLYLINE, true, false, spatialReference)
        geometry.addPoint(currentPoint) // Пошло отсюда
        geometry.addPoint(target) // Пошло сюда
        return geometry.getCoveredString(settings)
    }

    private fun getApproachingText(current: Location, startPoint: GeoPoint, target: GeoPoint, startTime: Calendar): String? {
        val resources = NotificationResources.shared ?: return "--"
        val time = GregorianCalendar().timeInMillis - startTime.timeInMillis
        val currentPoint = GeoPoint(current, target.spatialReference)
        // Distances use kilometers or miles following the settings, paired with the matching speed
        // label.
        val (unit, unitText) = if (settings.isMeasureUnitsMeters()) {
            UnitConverter.LinearUnits.KILOMETERS to resources.speedUnitsKilometers
        } else {
            UnitConverter.LinearUnits.MILES to resources.speedUnitsMiles
        }
        val length = (startPoint.distance(target, unit) - currentPoint.distance(target, unit)).toDouble() * 1000
        // Example: start 5 km away, now 4 km away, after 1,800,000 ms gives 1 × 1000 × 3600 /
        // 1,800,000 = 2.0 km per hour; moving away gives a negative speed.
        val speed = length * 60 * 60 / time
        // Magnitudes from 0.1 up to 10 keep one decimal, so 2.0 shows as "2.0"; others are
        // truncated to an integer, so 0.05 shows 0 and 42.7 shows 42.
        return if (speed.absoluteValue in .1..<10.0) "${"%.1f".format(speed)} $unitText"
        else "${speed.toInt()} $unitText"
    }
}
