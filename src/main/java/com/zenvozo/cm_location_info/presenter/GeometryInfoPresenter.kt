/*
 * Shows a callout whose text comes from the DataProducer chosen at each event, placed either as a
 * balloon at the user's rendered location or pinned at a screen corner while navigating to a
 * target. Events arrive through onNewEvent. Showing the callout registers a listener on the
 * renderer's engine, and that listener feeds UpdateLocationEvent back into onNewEvent. Each update
 * moves the pin at once, then recomputes the text through the executor and redraws on the UI
 * thread. currentInfo holds the last text and pin. onMapViewInitialized and setLocationRenderer
 * must run before any event can show anything.
 */
package com.zenvozo.cm_location_info.presenter

import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.os.Bundle
import com.zenvozo.carrymap.gps.LocationResult
import com.zenvozo.carrymap.gps.provider.ILocationProvider
import com.zenvozo.carrymap.sdk.OnlyLastExecutor
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.map.manager.callout.CalloutManager
import com.zenvozo.carrymap.sdk.map.manager.callout.info.DebugCallout
import com.zenvozo.carrymap.sdk.map.manager.location.LocationManager
import com.zenvozo.carrymap.sdk.map.renderer.LocationRenderer
import com.zenvozo.carrymap.sdk.util.SDKUtils
import com.zenvozo.cm_location_info.data.DataProducer
import com.zenvozo.cm_location_info.model.GeometryCalloutEvent
import com.zenvozo.cm_location_info.model.GeometryInfoLocationListener
import com.zenvozo.cm_location_info.view.GeometryInfoCallout
import java.io.Serializable
import java.lang.ref.WeakReference

class GeometryInfoPresenter(
    closeIconDrawable: Drawable,
    private val dataProducerChooser: () -> DataProducer?,
    sideCalloutEndPixels: Float,
    sideCalloutTopPixels: Float,
): GeometryInfoCallout.GeometryInfoCalloutListener {

    @Volatile
    private var sideCalloutEndPixels: Float = sideCalloutEndPixels
    @Volatile
    private var sideCalloutTopPixels: Float = sideCalloutTopPixels

    private var calloutManager: CalloutManager? = null
    /**
     * Weak references, so every access goes through get(), which may return null; each use skips
     * its work on null.
     */
    private var locationProvider: WeakReference<ILocationProvider>? = null
    private var locationManager: WeakReference<LocationManager>? = null
    private var locationRenderer: WeakReference<LocationRenderer>? = null
    /**
     * Passed to every getData call, and its settings decide in showCallout whether anything is
     * shown at all.
     */
    val repo = DataProducer.Repository()

    /**
     * Used only by the UpdateLocationEvent branch to run the text recomputation for each location
     * update.
     */
    private val executorService = OnlyLastExecutor()
    /**
     * Kept so the same listener can later be removed from the engine; it is null while nothing is
     * subscribed.
     */
    private var locationUpdatesObserver : GeometryInfoLocationListener? = null
    /**
     * Set by TargetNavigatingStartedEvent and cleared by TargetNavigatingEndedEvent; it is passed
     * to every getData call.
     */
    private var targetPoint : GeoPoint? = null
    /**
     * Only assigning a new Info triggers a redraw; changing point or data on the existing Info
     * does not, so those paths call updateInfo themselves. The value stays null until
     * showNewCallout succeeds, and updateInfo draws nothing while it is null.
     */
    @Volatile
    private var currentInfo: Info? = null
        set(value) {
            field = value
            updateInfo()
        }

    init {
        // Stored on GeometryInfoCallout's shared state, so each new presenter overwrites the icon
        // for all callouts.
        GeometryInfoCallout.closeIconDrawable = closeIconDrawable
    }

    /**
     * Until this runs, calloutManager is null, so show and hide do nothing and getStyleType
     * reports BALLOON. A null provider still gets wrapped, so every getData call then receives a
     * null location.
     */
    fun onMapViewInitialized(
        calloutManager: CalloutManager,
        locationProvider: ILocationProvider?,
        locationManager: LocationManager
    ){
        this.calloutManager = calloutManager
        this.locationProvider = WeakReference<ILocationProvider>(locationProvider)
        this.locationManager = WeakReference(locationManager)
    }

    /**
     * If an Info exists, its pin is recomputed for the current style. In balloon style with no
     * rendered location, the method returns before redrawing and the old point stays.
     */
    fun provideNewSideCalloutCoordinates(endPix: Float, topPix: Float){
        this.sideCalloutEndPixels = endPix
        this.sideCalloutTopPixels = topPix
        currentInfo?.let {
            it.point = getPinPoint() ?: run {
                return
            }
        }
        updateInfo()
    }

    /**
     * currentInfo is read when the posted block runs, not when it is posted, so the latest value
     * is the one drawn.
     */
    private fun updateInfo(){
        SDKUtils.runOnUIThread {
            currentInfo?.let {
                updateCallout(it)
            }
        }
    }

    /**
     * The style is derived from the manager's pin type; with no manager this gives BALLOON.
     */
    private fun getStyleType(): GeometryInfoCallout.StyleType {
        return when(calloutManager?.pinType){
            null, CalloutManager.PinType.GEO -> GeometryInfoCallout.StyleType.BALLOON
            CalloutManager.PinType.SCREEN -> GeometryInfoCallout.StyleType.SIDE
        }
    }

    /**
     * Sets the pin type for the requested style and reloads the callout's style. It then
     * recomputes the existing pin, returning without a redraw if balloon style has no rendered
     * location.
     */
    private fun updateType(styleType: GeometryInfoCallout.StyleType) {
        when (styleType) {
            GeometryInfoCallout.StyleType.BALLOON -> {
                calloutManager?.pinType = CalloutManager.PinType.GEO
                calloutManager?.pinIndicatorDirection = CalloutManager.PinIndicatorDirection.UP
            }
            GeometryInfoCallout.StyleType.SIDE -> {
                calloutManager?.pinType = CalloutManager.PinType.SCREEN
            }
        }
        (calloutManager?.callout as? GeometryInfoCallout)?.loadStyle()
        currentInfo?.let {
            it.point = getPinPoint() ?: run {
                return
            }
        }
        updateInfo()
    }

    /**
     * Returns null only in balloon style when the renderer has no rendered location.
     */
    private fun getPinPoint(): Info.PinPoint? {
        return when (getStyleType()) {
            GeometryInfoCallout.StyleType.BALLOON -> Info.PinPoint.GEO(getRenderedLocationPoint() ?: run { return null })
            GeometryInfoCallout.StyleType.SIDE -> Info.PinPoint.SCREEN(PointF(sideCalloutEndPixels, sideCalloutTopPixels))
        }
    }

    fun setLocationRenderer(renderer: LocationRenderer) {
        this.locationRenderer = WeakReference(renderer)
    }

    /**
     * The manager receives the bundle even when the callout is not a GeometryInfoCallout; only the
     * reload is then skipped.
     */
    private fun updateCalloutData(data: Bundle, callout: GeometryInfoCallout?) {
        calloutManager?.setData(data)
        callout?.loadData()
    }

    fun onNewEvent(event: GeometryCalloutEvent) {
        if(calloutManager?.callout is DebugCallout) return //do not show in case debug page is visible
        when(event) {
            is GeometryCalloutEvent.OnResumeEvent -> {
                // A chosen producer is necessary but not enough, because showCallout also requires
                // GPS info mode.
                val dataSource = dataProducerChooser.invoke()
                dataSource?.let {
                    showCallout(it)
                }
            }
            is GeometryCalloutEvent.OnStopEvent -> {
                hideCallout()
            }
            is GeometryCalloutEvent.CreateTrackEvent -> {
                // When there is no manager, isShowCallout == false is false, so nothing is shown.
                val dataSource =  dataProducerChooser.invoke()
                dataSource?.let {
                    if (calloutManager?.isShowCallout == false) {
                        showCallout(it)
                    }
                }
            }
            is GeometryCalloutEvent.UpdateLocationEvent -> {
                // The pin follows the renderer at once, and the text is recomputed afterwards. The
                // event's own location is unused; getData takes the provider's last result, and
                // the second updateInfo draws the new text.
                getPinPoint()?.let {
                    currentInfo?.point = it
                }
                updateInfo()
                executorService.execute {
                    dataProducerChooser.invoke()?.let { producer ->
                        currentInfo?.let { info ->
                            val location = locationProvider?.get()?.result?.location
                            info.data = producer.getData(location,  targetPoint, null,  repo).toString()
                        }
                        updateInfo()
                    }
                }
            }
            is GeometryCalloutEvent.PanModeChangedEvent -> {
                // With no producer the callout is hidden. With one, it is shown only in tracking
                // or navigation pan mode if not already visible; in any other mode it is left as
                // it is.
                val dataSource =  dataProducerChooser.invoke()
                dataSource?.let {
                    if (isNavigating()) {
                        if (calloutManager?.isShowCallout == false) {
                            showCallout(it)
                        }
                    }
                } ?: run {
                    hideCallout()
                }
            }
            is GeometryCalloutEvent.TrackStoppedEvent -> {
                // Hides the callout only when the pan mode is neither TRACKING nor NAVIGATION.
                if(!isNavigating()) hideCallout()
            }
            is GeometryCalloutEvent.TargetNavigatingStartedEvent -> {
                // The target is stored before the producer check, so it is kept even when no
                // producer is chosen. The text is updated in place, and updateType then redraws it
                // in side style.
                targetPoint = event.targetFeature
                val dataSource =  dataProducerChooser.invoke() ?: return
                currentInfo?.let { info ->
                    val location = locationProvider?.get()?.result?.location
                    info.data = dataSource.getData(location, targetPoint, null,  repo).toString()
                }
                updateType(GeometryInfoCallout.StyleType.SIDE)
            }
            is GeometryCalloutEvent.TargetNavigatingEndedEvent -> {
                // Switching back to BALLOON recomputes the pin from the rendered location.
                targetPoint = null
                updateType(GeometryInfoCallout.StyleType.BALLOON)
            }
        }
    }

    private fun showCallout(dataSource: DataProducer) {
        // Missing settings count as off: nothing is shown and no listener is registered.
        if(repo.settings?.isGPSInfoModeOn() == true) {
            subscribePositionMover()
            val newData = dataSource.getData(
                locationProvider?.get()?.result?.location,
                targetPoint,
                null,
                repo
            )
            showNewCallout(newData.toString())
        }
    }

    private fun subscribePositionMover() {
        // Removing the previous listener first stops repeated shows from registering it twice. If
        // the renderer is gone, no listener is added.
        unsubscribeFromPositionMover()
        val engine = locationRenderer?.get()?.engine ?: return
        val observer = object : GeometryInfoLocationListener(){
            override fun onLocationChanged(locationResult: LocationResult) {
                // Feeds each engine location change back through the normal event path.
                onNewEvent(GeometryCalloutEvent.UpdateLocationEvent(locationResult.location))
            }
        }
        engine.addListener(observer)
        locationUpdatesObserver = observer
    }

    private fun unsubscribeFromPositionMover() {
        val engine = locationRenderer?.get()?.engine ?: return
        val observer = locationUpdatesObserver ?: return
        engine.removeListener(observer)
        locationUpdatesObserver = null
    }

    private fun updateCallout(data: Info) {
        // Checked again because this runs later on the UI thread, and a debug page may have
        // appeared in the meantime.
        if(calloutManager?.callout is DebugCallout) return
        val callout = calloutManager?.callout as? GeometryInfoCallout
        // The bundle is re-sent only when the text differs. A non-GeometryInfoCallout gives a null
        // description, so it is always re-sent.
        if (callout?.description != data.data) {
            updateCalloutData(dataToBundle(data.data), callout)
        }
        // The position is applied only when the stored point kind matches the current style; on a
        // mismatch the callout stays where it is.
        when (getStyleType()) {
            GeometryInfoCallout.StyleType.BALLOON -> {
                (data.point as? Info.PinPoint.GEO)?.let {
                    calloutManager?.setToPoint(it.point)
                }
            }
            GeometryInfoCallout.StyleType.SIDE -> {
                (data.point as? Info.PinPoint.SCREEN)?.let {
                    calloutManager?.pinByTopRightCorner(it.point)
                }
            }
        }
    }

    private fun showNewCallout(data: String) {
        when (getStyleType()) {
            GeometryInfoCallout.StyleType.BALLOON -> {
                // In balloon style with no rendered location, nothing is shown and currentInfo
                // keeps its old value.
                val renderedLocationPoint = getRenderedLocationPoint() ?: run {
                    return
                }
                calloutManager?.showCallout(
                    renderedLocationPoint,
                    dataToBundle(data)
                )
                currentInfo = Info(
                    data,
                    Info.PinPoint.GEO(renderedLocationPoint)
                )
            }
            GeometryInfoCallout.StyleType.SIDE -> {
                // Null when there is no manager or the callout width is 0; the callout is then
                // placed at the fixed point (-1000, -1000) until a later update moves it.
                val pinPoint = getSideCalloutPinPoint()
                if (pinPoint == null) {
                    calloutManager?.showCallout(
                        PointF(-1000f, -1000f),
                        0,
                        0,
                        dataToBundle(data)
                    )
                    currentInfo = Info(
                        data,
                        Info.PinPoint.SCREEN(
                            PointF(-1000f, -1000f)
                        )
                    )
                } else {
                    calloutManager?.showCallout(
                        pinPoint,
                        0,
                        0,
                        dataToBundle(data)
                    )
                    currentInfo = Info(
                            data,
                    Info.PinPoint.SCREEN(pinPoint)
                    )
                }
            }
        }
        // Registering the listener lets closing the callout reach onCloseCallout here.
        val callout = calloutManager?.callout as? GeometryInfoCallout
        callout?.setOutsideListener(this)
    }

    private fun dataToBundle(data: String): Bundle {
        val bundle = Bundle()
        bundle.putString(GeometryInfoCallout.KEY_BUNDLE_DESCRIPTION, data)
        return bundle
    }

    private fun hideCallout() {
        unsubscribeFromPositionMover()
        calloutManager?.hideCallout()
    }

    /**
     * Closing only stops location updates; currentInfo and targetPoint are kept.
     */
    override fun onCloseCallout() {
        unsubscribeFromPositionMover()
    }

    /**
     * A missing LocationManager gives a null pan mode, which counts as not navigating.
     */
    private fun isNavigating(): Boolean {
        val panMode = locationManager?.get()?.panMode
        return panMode == LocationManager.PanMode.TRACKING
                || panMode == LocationManager.PanMode.NAVIGATION
    }

    private fun getRenderedLocationPoint(): GeoPoint? {
        val point = locationRenderer?.get()?.renderedLocation ?: run {
            return null
        }
        return GeoPoint(point.location, SpatialReference.wgs84())
    }

    /**
     * Centres the callout horizontally on the anchor and puts it below the top. Example: end 1000,
     * top 200, width 300, height 100 gives (850, 300).
     */
    private fun getSideCalloutPinPoint(): PointF? {
        return calloutManager?.let { calloutManager ->
            val calloutWidth = calloutManager.calloutWidth
            val calloutHeight = calloutManager.calloutHeight
            if(calloutWidth == 0f) return null
            PointF(
                sideCalloutEndPixels - calloutWidth/2,
                sideCalloutTopPixels + calloutHeight
            )
        }
    }

    data class Info(@Volatile var data: String, var point: PinPoint) : Serializable {
        sealed class PinPoint: Serializable {
            class GEO(val point: GeoPoint): PinPoint()
            class SCREEN(val point: PointF): PinPoint()
        }
    }
}
