/*
 * Connects a target feature's on-screen controls (switch button, add-feature button, compass view
 * and circular ruler) and its map to a presenter, forwarding lifecycle calls and user actions to
 * it. onFindViews must run first, because every later call reaches the map and views only through
 * the fields it stores and otherwise does nothing. It draws the target marker on the map, and if
 * the map is not yet drawing layers it retries on the next draw. While the map pans in navigation
 * mode, it replaces the location symbol with a composite of that symbol and a painted bar whose
 * length comes from the compass ring radius. That composite is rebuilt from compass updates and
 * from every render-data change of the location engine.
 */
package com.zenvozo.cm_target

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.landelin.elitemap.LocationEngine
import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.sdk.IObservable
import com.zenvozo.carrymap.sdk.IObserver
import com.zenvozo.carrymap.sdk.LocationTasksService
import com.zenvozo.carrymap.sdk.Native
import com.zenvozo.carrymap.sdk.display.MarkerSymbol
import com.zenvozo.carrymap.sdk.display.MultiLayerSymbol
import com.zenvozo.carrymap.sdk.display.PictureMarkerSymbol
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.map.manager.graphics.Graphics
import com.zenvozo.carrymap.sdk.map.manager.graphics.GraphicsListener
import com.zenvozo.carrymap.sdk.map.manager.graphics.GraphicsManager
import com.zenvozo.carrymap.sdk.map.manager.graphics.Marker
import com.zenvozo.carrymap.sdk.map.manager.location.LocationManager
import com.zenvozo.carrymap.sdk.util.SDKUtils
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.carrymap.sdk.view.map.listener.RenderListener
import com.zenvozo.carrymap.sdk.view.map.listener.TransformationListener
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.SVGUtils
import com.zenvozo.cm_icons.DefaultIcons
import com.zenvozo.cm_target.circular_ruler.CircularRuler
import com.zenvozo.cm_target.compass_view.CompassView
import com.zenvozo.cmstandard_settings.SettingsManager
import com.zenvozo.cmstandard_settings.getLocationSymbol

class TargetView(val context: AppCompatActivity, val state: TargetState, val markerSymbolParameters: MarkerSymbolParameters?) :
    ITargetFeatureView {

    /**
     * Assigned from outside; while it is null every forwarding call does nothing and
     * isTargetStarted reads false.
     */
    var targetPresenter: ITargetPresenter? = null
    private var switchButton: View? = null
    private var mapView: MapView? = null
    private var targetFeatureRelativeLayout: RelativeLayout? = null
    private var targetFeatureButton: ImageView? = null
    private var targetCompassView: CompassView? = null
    private var circularRuler: CircularRuler? = null

    private var locationEngineSub: IObservable.ISubscription? = null
    private var rendererListener: RenderListener? = null
    private var graphicsManager: GraphicsManager? = null
    /**
     * Cached so updateDirection can skip rebuilding the navigation symbol when the height has not
     * changed.
     */
    private var directionH: Int? = null //Arrow height

    val isTargetStarted: Boolean
        get() = targetPresenter?.isTargetStarted() == true

    /**
     * Pins are ignored once the target is started, so the ruler only follows points chosen before
     * start.
     */
    fun pinToPoint(point: GeoPoint?) {
        if (isTargetStarted) return
        circularRuler?.pinToPoint(point)
    }

    /**
     * A target is added only when both the point and the map are present; a null point or a
     * missing map deletes the target instead. In both cases the ruler pin is then cleared, and any
     * exception is swallowed.
     */
    override fun setTargetPoint(point: GeoPoint?) {
        val mv = mapView
        try {
            if (point != null && mv != null) {
                targetPresenter?.addTargetFeature(context, point, mv)
            } else {
                targetPresenter?.deleteTargetFeature(context)
            }
            circularRuler?.pinToPoint(null)
        } catch (e: Exception) {
        }
    }

    fun onParentStarted() {
        // Returns silently if onFindViews has not stored a map yet, while onStop forwards a
        // possibly null map.
        val mapView = mapView ?: return
        targetPresenter?.onStart(context, mapView)
    }

    fun onStop() {
        targetPresenter?.onStop(context, mapView)
    }

    /**
     * Must be called before onSetListeners, onParentStarted and putTargetMarker, which read the
     * stored map and graphicsManager.
     */
    fun onFindViews(
        mapView: MapView, switchButton: ImageView?,
        targetFeatureRelativeLayout: RelativeLayout?,
        addFeatureButton: ImageView?,
        targetCompassView: CompassView?,
        circularRuler: CircularRuler?
    ) {
        this.switchButton = switchButton
        switchButton?.setImageDrawable(DefaultIcons.switcher())
        this.mapView = mapView
        this.targetFeatureRelativeLayout = targetFeatureRelativeLayout
        this.targetCompassView = targetCompassView
        this.circularRuler = circularRuler
        circularRuler?.setCompassView(targetCompassView)
        this.targetFeatureButton = addFeatureButton
        // Marker drawing uses the map's own graphics manager, while onSetListeners listens on the
        // track manager's graphics manager.
        graphicsManager = mapView.graphicsManager
    }

    fun onResume() {
        targetPresenter?.resume()
    }

    fun onPause() {
        targetPresenter?.pause()
    }

    fun onSetListeners() {
        switchButton?.setOnClickListener { targetPresenter?.onModeSwitcherDidClick() }

        // If the track manager or its graphics manager is null at this moment, no listener is
        // registered and no retry happens.
        mapView?.trackManager?.graphicsManager?.let { manager ->
            manager.addGraphicsListener(object : GraphicsListener {
                override fun onAdded(graphics: Graphics, replaced: Graphics?) {}

                override fun onRemoved(graphics: Graphics) {}

                override fun onClear() {}

                override fun onInvalidate(msg: String) {
                    // Only the geometry-update message is acted on; all other invalidations are
                    // ignored.
                    if (msg == LocationTasksService.MESSAGE_GEOMETRY_DID_UPDATE) {
                        try {
                            // Re-reads the graphics with id 2 on every update; if it is absent, a
                            // null geometry is passed to the presenter.
                            val geometry = mapView?.trackManager?.graphicsManager?.getGraphics(
                                2
                            )?.geometry
                            targetPresenter?.onTrackGeometryDidUpdate(geometry)
                        } catch (ignored: Exception) {
                        }
                    }
                }

                override fun onClicked(graphics: Graphics) {}
            })
        }
    }

    fun onRendererCreated(engine: LocationEngine) {
        // The subscription is kept in locationEngineSub; every new render data triggers a symbol
        // refresh without comparing it to the old value.
        locationEngineSub = engine.current.subscribe(object : IObserver<LocationEngine.RenderData> {
            override fun onNext(renderData: LocationEngine.RenderData, old: LocationEngine.RenderData) {
                // updateDirection reads views and changes the map symbol, so it is posted to the
                // UI thread.
                SDKUtils.runOnUIThread { this@TargetView.updateDirection() }
            }
        })
    }

    override fun targetViewAddListener(
        transformationListener: TransformationListener,
        renderListener: RenderListener
    ) {
        mapView?.addTransformationListener(transformationListener)
        mapView?.addRendererListener(renderListener)
    }

    override fun targetViewRemoveListener(
        transformationListener: TransformationListener,
        renderListener: RenderListener
    ) {
        mapView?.removeTransformationListener(transformationListener)
        mapView?.removeRendererListener(renderListener)
    }

    override fun setTargetButton(set: Boolean) {
        // INVISIBLE keeps the layout space reserved, unlike GONE.
        targetFeatureRelativeLayout?.visibility = if (set) View.VISIBLE else View.INVISIBLE
    }

    override fun setCompassView(preset: TargetPreset) {
        // An unknown ruler hides both the compass and the ruler whatever the preset says.
        if (circularRuler?.isUnknown() == true) {
            targetCompassView?.visibility = View.GONE
            circularRuler?.visibility = View.GONE
        } else {
            targetCompassView?.visibility = if (preset.isCompassVisible) View.VISIBLE else View.GONE
            circularRuler?.visibility =
                if (!preset.needsCircularRuler) View.GONE else View.VISIBLE
        }

        // The unit is applied even when the ruler is hidden.
        circularRuler?.isMetric = !preset.useMiles
    }

    override fun setAddFeature(set: Boolean) {
        targetFeatureButton?.visibility = if (set) View.VISIBLE else View.INVISIBLE
    }

    override fun putTargetMarker(id: Int, geopoint: GeoPoint) {
        try {
            val mapPoint = getMapPoint(geopoint)
            // A null map point with layers drawing means the point had no spatial reference or
            // conversion failed, so no retry is scheduled.
            if (mapPoint == null) { //Map not ready: retry on next draw
                if (mapView?.isDrawLayers == false) {
                    mapView?.addRendererListener(object : RenderListener {
                        override fun onBeginDraw(mapView: MapView) {
                            try {
                                // The listener removes itself before retrying so it fires once; if
                                // the retry fails again, a new listener is registered.
                                mapView.removeRendererListener(this)
                            } catch (ignored: Exception) {
                            }
                            putTargetMarker(id, geopoint)
                        }

                        override fun onEndDraw(mapView: MapView) {}
                    }.also { rendererListener = it })
                }
                return
            }
            val bitmap = SVGUtils.getBitmap(com.zenvozo.cm_icons.R.drawable.img_my_target)
            // Every target marker uses the same fixed id.
            val marker = Marker(8585, mapPoint, bitmap)

            (marker.symbol as? MarkerSymbol)?.let { symbol ->
                markerSymbolParameters?.let { d ->
                    symbol.size = d.size
                    symbol.yOffset = d.yOffset
                    // The horizontal offset is half the size, for example size 40 gives xOffset
                    // 20; without parameters the symbol keeps its defaults.
                    symbol.xOffset = d.size / 2
                }
            }
            graphicsManager?.putGraphics(marker)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Returns null when the point has no spatial reference, when the map is not drawing layers, or
     * on any exception. It reprojects only if the projections differ, and returns the point
     * unchanged when mapState is null.
     */
    private fun getMapPoint(point: GeoPoint): GeoPoint? {
        try {
            val sr = point.spatialReference ?: return null
            if (mapView?.isDrawLayers == false) {
                return null
            }
            var p = point
            val mapState = mapView?.mapState
            if (mapState != null) {
                val mapSr = mapState.spatialReference
                if (sr.projection != mapSr.projection) {
                    p = point.castToProjection(mapSr)
                }
            }
            return p
        } catch (ignored: Exception) {
            return null
        }
    }

    override fun setTargetCompass(
        bearing: Float,
        diff: Float?,
        panMode: PanMode
    ) {
        // Does nothing without a compass view; the symbol is refreshed before the compass is
        // redrawn.
        val compassView = targetCompassView ?: return
        compassView.bearing = bearing
        compassView.diff = diff
        updateDirection()
        compassView.draw()
    }

    /**
     * Navigation mode gets a composite symbol, and every other pan mode gets the plain location
     * symbol from settings.
     */
    fun updateDirection() {
        val compassView = targetCompassView ?: return
        val symbol = (CMBasic.settings as SettingsManager).getLocationSymbol()
        when (mapView?.locationManager?.panMode) {
            LocationManager.PanMode.NAVIGATION -> {
                // The bar length is the ring radius minus a padding, for example 120 − 10 = 110; a
                // null radius leaves the symbol untouched.
                val h = compassView.getRingRadius()?.let {
                    it - ADE.getDimensionPixelSize(com.zenvozo.cm_icons.R.dimen.compass_view_padding_direction_from_ring)
                } ?: return
                // The rebuild is skipped only when the height is unchanged and the composite is
                // still set; after a mode change has restored a plain symbol, it is rebuilt even
                // at the same height.
                if (mapView?.locationManager?.navigateSymbol is MultiLayerSymbol) {
                    directionH?.let { d ->
                        if (h == d)
                            return
                    }
                }
                directionH = h
                val w = ADE.getDimensionPixelSize(com.zenvozo.cm_icons.R.dimen.compass_view_direction_width)
                // The bitmap is twice the bar height, but only the top hUsed rows are painted. For
                // example, h 110 and a center padding of 20 fill 90 of 220 rows, and the rest
                // stays transparent.
                var map = Bitmap.createBitmap(w, 2 * h, Bitmap.Config.ARGB_8888)
                var c = Canvas(map)
                val hUsed = h - ADE.getDimensionPixelSize(com.zenvozo.cm_icons.R.dimen.compass_view_padding_direction_from_center)
                val path = Path()
                path.moveTo(0f, 0f)
                path.lineTo(w.toFloat(), 0f)
                path.lineTo(w.toFloat(), hUsed.toFloat())
                path.lineTo(0f, hUsed.toFloat())
                path.close()
                val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                paint.style = Paint.Style.FILL
                paint.strokeWidth =
                    ADE.getDimensionPixelSize(com.zenvozo.cm_icons.R.dimen.compass_view_marker_size).toFloat()
                paint.color = ADE.getColor(com.zenvozo.cm_icons.R.color.color_compass_arrow)
                c.drawPath(path, paint)
                val picture = PictureMarkerSymbol(map)

                // Scale down the arrow on displays denser than this resolution
                val dr = 326.0
                val currDr = Native.DisplayPropertiesGetResolution()
                // Resolutions up to 326 keep full size; at 480 the factor is 326/480 ≈ 0.68,
                // applied to both width and height.
                val scaleFactor = if (currDr > dr) dr / currDr else 1.0
                picture.width *= scaleFactor
                picture.height *= scaleFactor
                picture.yOffset = 0.0
                picture.xOffset = 0.0

                val multiLayerSymbol = MultiLayerSymbol()
                // The location symbol is added as the first layer and the bar bitmap as the
                // second.
                multiLayerSymbol.addLayer(symbol)
                multiLayerSymbol.addLayer(picture)
                mapView?.locationManager?.navigateSymbol = multiLayerSymbol
            }
            else -> {
                // A plain MarkerSymbol is left as it is, while a composite left over from
                // navigation is replaced by the location symbol.
                if (mapView?.locationManager?.navigateSymbol is MarkerSymbol) {
                    return
                }
                mapView?.locationManager?.navigateSymbol = symbol
            }
        }
    }
}
