/*
 * Base for work done on each location update. A subclass supplies an id and a priority, and
 * updateLocation gives it each fix with the one before. It answers through completion with a
 * TaskResult that adds a graphic, removes it, or skips. Optional hooks supply a notification part,
 * a map graphic, a custom filter and disposal.
 */
package com.zenvozo.carrymap.sdk

import android.location.Location
import com.zenvozo.carrymap.sdk.display.Symbol
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.map.manager.graphics.Graphics
import com.zenvozo.carrymap.sdk.view.map.MapView

abstract class LocationTask {

    abstract val taskId: String
    abstract val priority: Priority
    enum class Priority { MAJOR, MINOR }
    open fun dispose() {}

    data class NotificationPart(
        val text: String,
        val channelSubName: String,
        val order: Int
    )

    open var notificationPart: NotificationPart? = null

    open fun getGraphic(mapView: MapView): Graphics? { return null }

    sealed class TaskResult {
        /**
         * symbol takes a MapView, so the symbol is built only once a view is available.
         */
        class ADD_GRAPHIC(val id: Int, val geometry: Geometry, val symbol: (MapView) -> Symbol): TaskResult()
        class REMOVE_GRAPHIC: TaskResult()
        class SKIP: TaskResult()
    }

    open var customFilter: LocationFilter.CUSTOM? = null

    abstract fun updateLocation(location: Location, previous: Location?, completion: (TaskResult) -> Unit)

    @Volatile internal var didUpdate = false

    enum class State {
        STARTED,
        PERMISSIONS_NOT_GRANTED,
        LOCATION_IS_OFF;
    }
}
