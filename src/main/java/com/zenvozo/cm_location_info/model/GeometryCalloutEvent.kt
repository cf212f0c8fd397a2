/*
 * Groups the callout event types under one interface. Events without data are singleton objects,
 * so one shared instance serves every use. The navigation-start and location-update events are
 * classes, created per use, that carry a target point or a location.
 */
package com.zenvozo.cm_location_info.model

import android.location.Location
import com.zenvozo.carrymap.sdk.geometry.GeoPoint

interface GeometryCalloutEvent {
    object CreateTrackEvent : GeometryCalloutEvent
    class TargetNavigatingStartedEvent(val targetFeature: GeoPoint) : GeometryCalloutEvent
    object TargetNavigatingEndedEvent : GeometryCalloutEvent
    /**
     * This is a plain class, not a data class, so two events holding equal locations are never
     * equal to each other.
     */
    class UpdateLocationEvent(val renderedLocation: Location) : GeometryCalloutEvent
    object OnResumeEvent : GeometryCalloutEvent
    object TrackStoppedEvent : GeometryCalloutEvent
    object OnStopEvent : GeometryCalloutEvent
    object PanModeChangedEvent : GeometryCalloutEvent
}
