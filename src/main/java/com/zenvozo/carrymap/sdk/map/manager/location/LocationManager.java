/*
 * Shows the device location on a map and, depending on the pan mode, keeps the map centred on it,
 * zoomed to it and rotated with it. Location providers come from the creator factory and are
 * sorted by priority; the first ready one feeds `locationListener`. That listener draws the fix
 * through a `LocationRenderer` when it lies inside the map's full extent and hides it otherwise.
 * The renderers exist only between the map's begin-draw and end-draw callbacks. Each engine update
 * then rotates and pans the map. Compass bearings, extent changes, touch drags, Bluetooth
 * connection broadcasts and saved instance state adjust the same shared fields, and registered
 * `Listener`s are told about new renderers, out-of-extent fixes and pan mode changes.
 */
package com.zenvozo.carrymap.sdk.map.manager.location;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.landelin.elitemap.LocationEngine;
import com.landelin.elitemap.LocationFilteringData;
import com.zenvozo.carrymap.gps.ILocationResult;
import com.zenvozo.carrymap.gps.LocationResult;
import com.zenvozo.carrymap.gps.Settings;
import com.zenvozo.carrymap.gps.SimpleLocationListener;
import com.zenvozo.carrymap.gps.badelf.BadElfDevice;
import com.zenvozo.carrymap.gps.creators.Creator;
import com.zenvozo.carrymap.gps.creators.CreatorsFactory;
import com.zenvozo.carrymap.gps.provider.ILocationProvider;
import com.zenvozo.carrymap.gps.provider.LocationService;
import com.zenvozo.carrymap.gps.provider.SystemLocationProvider;
import com.zenvozo.carrymap.sdk.IObservable;
import com.zenvozo.carrymap.sdk.IObserver;
import com.zenvozo.carrymap.sdk.R;
import com.zenvozo.carrymap.sdk.SDK;
import com.zenvozo.carrymap.sdk.display.ArrowMarkerSymbol;
import com.zenvozo.carrymap.sdk.display.MultiLayerSymbol;
import com.zenvozo.carrymap.sdk.display.SimpleMarkerSymbol;
import com.zenvozo.carrymap.sdk.display.Symbol;
import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.GeoPoint;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.map.MapCamera;
import com.zenvozo.carrymap.sdk.map.MapController;
import com.zenvozo.carrymap.sdk.map.MapState;
import com.zenvozo.carrymap.sdk.map.ObjectProvider;
import com.zenvozo.carrymap.sdk.map.manager.MapManager;
import com.zenvozo.carrymap.sdk.map.manager.callout.info.DebugCallout;
import com.zenvozo.carrymap.sdk.map.manager.callout.info.InfoCallout;
import com.zenvozo.carrymap.sdk.map.manager.location.compass.CompassListener;
import com.zenvozo.carrymap.sdk.map.manager.location.compass.CompassProvider;
import com.zenvozo.carrymap.sdk.map.manager.location.compass.Direction;
import com.zenvozo.carrymap.sdk.map.renderer.DebugLocationRenderer;
import com.zenvozo.carrymap.sdk.map.renderer.LocationRenderer;
import com.zenvozo.carrymap.sdk.map.touch.GestureHandler;
import com.zenvozo.carrymap.sdk.rendering.Surface;
import com.zenvozo.carrymap.sdk.view.map.MapView;
import com.zenvozo.carrymap.sdk.view.map.listener.RenderListener;
import com.zenvozo.carrymap.sdk.view.map.listener.SimpleTransformationListener;
import com.zenvozo.carrymap.sdk.view.map.listener.StateListener;
import com.zenvozo.carrymap.sdk.view.map.listener.TransformationListener;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Map manager that owns the location and debug renderers, the provider list, the compass provider
 * and the pan state. It is wired to the map view entirely from its constructor.
 */
public class LocationManager
        extends MapManager {

    private static final String TAG = LocationManager.class.getName();

    /**
     * Each Bundle key is prefixed with the fully qualified class name, so these entries cannot
     * clash with keys other managers write into the same saved-state Bundle.
     */
    private static final String KEY_BUNDLE_LOCATION_PROVIDER_SETTINGS =
            LocationManager.class.getName() + ".key_bundle_provider_settings";
    private static final String KEY_BUNDLE_IS_LOCATION_TRACKED =
            LocationManager.class.getName() + ".key_bundle_is_tracked";
    private static final String KEY_BUNDLE_IS_COMPASS_TRACKED =
            LocationManager.class.getName() + ".key_bundle_is_compass_tracked";
    private static final String KEY_BUNDLE_PAN_MODE =
            LocationManager.class.getName() + ".key_bundle_pan_mode";
    private static final String KEY_BUNDLE_PAN_COUNT =
            LocationManager.class.getName() + ".key_bundle_pan_count";
    private static final String KEY_BUNDLE_IS_MONITOR_EXTENT =
            LocationManager.class.getName() + ".key_bundle_is_monitor_extent";
    private static final String KEY_BUNDLE_SYMBOL =
            LocationManager.class.getName() + ".key_bundle_symbol";
    private static final String KEY_BUNDLE_NAVIGATE_SYMBOL =
            LocationManager.class.getName() + ".key_bundle_navigate_symbol";
    private static final String KEY_BUNDLE_FILL_COLOR =
            LocationManager.class.getName() + ".key_bundle_fill_color";
    private static final String KEY_BUNDLE_OUT_LINE_COLOR =
            LocationManager.class.getName() + ".key_bundle_out_line_color";

    /**
     * Fan-out point for `Listener` callbacks registered through `addListener` and
     * `removeListener`.
     */
    private final Observable observable = new Observable();
    private final ObjectProvider<Surface> surfaceProvider;
    /**
     * Weakly held controller, read only by `getMapController`, which the compass listener uses as
     * a liveness check. Renderer and camera work uses `mapControllerProvider` instead.
     */
    private transient WeakReference<MapController> mapController;
    private final ObjectProvider<MapController> mapControllerProvider;
    private BroadcastReceiver broadcastReceiver;

    /**
     * Armed by `setPanMode` when it enters TRACKING or NAVIGATION. It is consumed at most once by
     * `panToLocation`, and only while the mode is TRACKING and pan-off is enabled.
     */
    private boolean _needsZoomToOptimalScale;
    /**
     * Subscription to the location engine's current render data. It is replaced on each begin-draw
     * and released on end-draw or `dispose`.
     */
    private IObservable.ISubscription locationEngineSub;
    /**
     * Sorted in place by priority on every `getLocationProvider` call. It is rebuilt from scratch
     * by `invalidateProviders`.
     */
    private List<ILocationProvider> locationProviders = new ArrayList<>();
    private LocationRenderer locationRenderer;
    private DebugLocationRenderer debugRenderer;
    private final CompassProvider compassProvider;

    private final StateListener stateListener = new StateListener() {

        @Override
        public void onSpatialReferenceChanged(MapView mapView, SpatialReference spatialReference) {

        }

        @Override
        public void onFullExtentChanged(MapView mapView, Envelope fullExtent) {
            // A new full extent can change whether the last fix is inside the map, so a fresh
            // location is requested to re-run the inside-or-hide decision in `locationListener`.
            getLocationProvider().requestLocation();
        }

    };

    private final GestureHandler gestureHandler = new GestureHandler(Integer.MAX_VALUE) {

        // Drag distance in pixels, on either axis, beyond which a touch is treated as a manual
        // pan.
        private final float threshold = getDimensionPixelSize(R.dimen.location_touch_threshold);
        private float downX = 0;
        private float downY = 0;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The press position is recorded at the start of every gesture, and each later move is
            // measured against it.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
            }

            // Pan-off is only considered while extent monitoring is on and the map is actually
            // following the location.
            if (isMonitorExtent && panMode != PanMode.NOTHING && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float dx = Math.abs(downX - event.getX());
                float dy = Math.abs(downY - event.getY());

                // With a threshold of 10 px, a drag of 15 px horizontally and 3 px vertically
                // exceeds it on x, so following stops. The provider's pending action is cancelled
                // as well, but only when pan-off is enabled.
                if ((dx > threshold || dy > threshold) && isEnablePanOff) {
                    setPanMode(PanMode.NOTHING);
                    ILocationProvider locationProvider = getLocationProvider();
                    if (locationProvider != null) {
                        locationProvider.cancelAction();
                    }
                }
            }
            // The touch is always passed on to the base handler and its result returned, so map
            // gestures keep working after pan-off.
            return super.onTouch(view, event);
        }

    };

    private final RenderListener renderListener = new RenderListener() {

        @Override
        public void onBeginDraw(MapView mapView) {
            // A new renderer and a new engine subscription are created on each begin-draw. The old
            // ones were released in `onEndDraw`.
            Surface surface = surfaceProvider.get();
            MapController mapController = mapControllerProvider.get();
            locationRenderer = new LocationRenderer(mapController);
            // Each engine emission first rotates the map, which only happens in NAVIGATION, and
            // then pans it. Exceptions are logged, so a single bad frame does not break the
            // subscription.
            locationEngineSub = locationRenderer.getEngine().getCurrent().subscribe(new IObserver<LocationEngine.RenderData>() {

                @Override
                public void onNext(LocationEngine.RenderData current, LocationEngine.RenderData modified) {
                    try {
                        // Emissions can arrive after `onEndDraw` has nulled or disposed the
                        // renderer, so they are dropped in that case.
                        if (locationRenderer == null || locationRenderer.isDispose())
                            return;
                        updateMapRotation(current);
                        panToLocation(current);
                    } catch (Exception ex) {
                        SDK.logException(ex);
                    }
                }

            });

            // важно сделать невидимым
            locationRenderer.setVisible(false);
            // Colours set before the renderer existed are applied here, which is why
            // `setFillColor` and `setOutlineColor` only store the value when there is no renderer.
            locationRenderer.setFillColor(fillColor);
            locationRenderer.setOutlineColor(outLineColor);
            // The debug renderer draws the raw fix as a hexagon and is visible only in debug mode.
            debugRenderer = new DebugLocationRenderer(mapController);
            SimpleMarkerSymbol markerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.HEXAGON,
                    getColor(R.color.debug_location_symbol_background),
                    getFloat(R.dimen.location_symbol_width));
            debugRenderer.setSymbol(markerSymbol);
            debugRenderer.setVisible(isDebugMode);
            // In debug mode, each filtering step is reported as a callout at the filtered
            // location. The callout shows the filter's distance and correction figures and, for
            // the system provider, its speed and update intervals. Any failure is swallowed.
            locationRenderer.getEngine().setFilteringListener(new LocationEngine.FilteringListener() {

                @Override
                public void onUpdateFilteringData(LocationFilteringData data, Location location, double distance, double maxCorrect, boolean isCorrected) {
                    try {
                        if (!isDebugMode) {
                            return;
                        }
                        MapState mapState = mapView.getMapState();

                        if (data != null && mapState != null && location != null) {
                            Bundle bundle = new Bundle();
                            String description = "distance = " + (long) distance + " m" +
                                    "\nmaxCorrect = " + (long) maxCorrect + " m" +
                                    "\nstatistics.size = " + data.getLastDistancesStatistics().size() +
                                    "\nlocationsCount = " + data.getLocationsCount();
                            ILocationProvider locationProvider = getLocationProvider();
                            if (locationProvider instanceof SystemLocationProvider) {
                                SystemLocationProvider provider = (SystemLocationProvider) locationProvider;
                                LocationService.UpdateIntervals updateIntervals = provider.getActiveService().getUpdateIntervals();
                                double speed = 0;
                                try {
                                    if (locationProvider.getResult().getLocation().hasSpeed()) {
                                        // Speed is converted from m/s to km/h by multiplying by
                                        // 3600 / 1000. For example, 2.5 m/s becomes 9.0, which the
                                        // format prints as "9", and 3.0 m/s becomes 10.8, printed
                                        // as "10.8". Reading the speed can throw when there is no
                                        // fix, in which case 0 is shown.
                                        speed = locationProvider.getResult().getLocation().getSpeed() * 3600 / 1000;
                                    }
                                } catch (Exception e) {

                                }
                                DecimalFormat decimalFormat = new DecimalFormat("#0.00");
                                decimalFormat.setMaximumFractionDigits(2);
                                // The pattern asks for two decimals, but lowering the minimum to 0
                                // drops trailing zeros while keeping at most two digits.
                                decimalFormat.setMinimumFractionDigits(0);
                                String format = decimalFormat.format(speed);
                                format = format + " km/h";
                                description += "\nspeed = " + format;
                                description += "\nupdate.def = " + updateIntervals.getStandard();
                                description += "\nupdate.fast = " + updateIntervals.getFastest();
                            }
                            bundle.putString(InfoCallout.KEY_BUNDLE_DESCRIPTION, description);
                            GeoPoint geoPoint = new GeoPoint(location, mapState.getSpatialReference());
                            mapView.getCalloutManager().showCallout(geoPoint, bundle);
                        }
                    } catch (Exception e) {

                    }
                }

            });
            surface.addRenderer(debugRenderer);
            surface.addRenderer(locationRenderer);
            // Redraws so the newly added, still invisible renderers take part in the next frame.
            mapController.invalidate();

            // A live fix is requested, and meanwhile the last known location is shown straight
            // away if it passes the same full-extent test used for live updates. That test passes
            // either when the point lies in the extent or when extent checking is off.
            getLocationProvider().requestLocation();
            getLocationProvider().getLastKnownLocation(new Function1<ILocationResult, Unit>() {

                @Override
                public Unit invoke(ILocationResult item) {
                    if (item instanceof LocationResult) {
                        Location location = ((LocationResult) item).getLocation();
                        try {
                            MapState mapState = mapView.getMapState();
                            if (mapState == null) return null;
                            GeoPoint position = new GeoPoint(location, mapState.getSpatialReference());
                            if (mapState.getFullExtent().contains(position) || !mapState.isCheckFullExtent()) {
                                showLocation((LocationResult) item, position);
                            }
                        } catch (Exception e) {

                        }
                    }
                    return null;
                }

            });
            // Observers receive the renderer only after it is configured and attached to the
            // surface.
            observable.notifyRendererCreated(locationRenderer);
        }

        // Tears down what `onBeginDraw` built. The engine subscription is dropped before the
        // renderer is disposed, so no emission reaches a disposed renderer. After that, following
        // is reset to NOTHING, which notifies observers if the mode changed, and provider and
        // compass tracking are stopped.
        @Override
        public void onEndDraw(MapView mapView) {
            if (debugRenderer != null) {
                Surface surface = surfaceProvider.get();
                surface.removeRenderer(debugRenderer);
                debugRenderer.dispose();
                debugRenderer = null;
            }

            if (locationRenderer != null) {
                Surface surface = surfaceProvider.get();
                surface.removeRenderer(locationRenderer);
                if (locationEngineSub != null) {
                    locationEngineSub.unsubscribe();
                    locationEngineSub = null;
                }
                locationRenderer.dispose();
                locationRenderer = null;
            }

            setPanMode(PanMode.NOTHING);
            ILocationProvider locationProvider = getLocationProvider();
            if (locationProvider != null) {
                locationProvider.stopTrack();
            }
            compassProvider.stopTrack();
        }

    };

    private final SimpleLocationListener locationListener = new SimpleLocationListener() {

        // Fixes are ignored while no live renderer exists. A fix inside the full extent, or any
        // fix when extent checking is off, is drawn. Otherwise both renderers are cleared and
        // observers are told the location is outside the map. Exceptions are swallowed.
        @Override
        public void onLocationChanged(LocationResult result) {
            try {
                if (locationRenderer != null && !locationRenderer.isDispose()) {
                    MapController mapController = LocationManager.this.mapControllerProvider.get();
                    if (mapController == null)
                        return;
                    MapState mapState = mapView.getMapState();
                    if (mapState == null) return;
                    GeoPoint location = new GeoPoint(result.getLocation(), mapState.getSpatialReference());
                    if (mapState.getFullExtent().contains(location) || !mapState.isCheckFullExtent()) {
                        showLocation(result, location);
                    } else {
                        hideLocation();
                        observable.notifyOutsideLocation();
                    }
                }
            } catch (Exception e) {

            }
        }

        @Override
        public void onLocationLost(boolean lostGps, boolean lostNetwork) {

        }

    };

    private CompassListener compassListener = new CompassListener() {

        // Only bearing changes of about a degree or more are applied, compared after rounding. For
        // example, 45.4 against 45.6 rounds to 45 and 46, so the bearing is updated. 45.2 against
        // 44.8 rounds to 45 both times, so it is skipped. The bearing is written into the
        // renderer's own `Location` object.
        @Override
        public void onCompassChanged(Direction direction, float bearing) {
            if (locationRenderer != null && !locationRenderer.isDispose() && getMapController() != null) {
                LocationResult locationResult = locationRenderer.getLocation();
                if (locationResult == null)
                    return;
                Location location = locationResult.getLocation();
                if (Math.round(location.getBearing()) != Math.round(bearing)) {
                    location.setBearing(bearing);
                    locationRenderer.setSymbol(navigateSymbol);
                    locationRenderer.setCompassAngle(bearing);
                }
            }
        }

        @Override
        public void onStopTrack() {
            getLocationProvider().requestLocation();
        }

        @Override
        public void onStartTrack() {
        }
    };

    private TransformationListener transformationListener = new SimpleTransformationListener() {

        @Override
        public void onRealScaleChanged(MapView mapView, double newRealScale) {
        }

        // Tells the active provider whether the current fix lies within an area around the visible
        // map, together with the planar scale. When there is no fix yet, it reports "on extent".
        @Override
        public void onExtentChanged(MapView mapView, MapState mapState) {
            super.onExtentChanged(mapView, mapState);
            ILocationProvider locationProvider = getLocationProvider();
            if (locationProvider == null) return;
            LocationResult result = locationProvider.getResult();
            boolean isOnExtent = true;
            if (result != null) {
                // visible bounds enlarged by half their size on every side
                Rect fittedBounds = mapState.mapToDevice(mapState.getFittedBounds());
                // For device bounds of left 0, top 0, width 1000 and height 600, the tested
                // rectangle is (-500, -300) to (1500, 900), so a fix just off screen still counts
                // as on extent.
                double w = (double) fittedBounds.width();
                double h = (double) fittedBounds.height();
                double l = (double) fittedBounds.left;
                double t = (double) fittedBounds.top;
                Rect fittedCreatorBounds = new Rect(
                        (int) (l - w / 2.0),
                        (int) (t - h / 2.0),
                        (int) (l + w * 3.0 / 2.0),
                        (int) (t + h * 3.0 / 2.0)
                );
                GeoPoint mapPoint = new GeoPoint(result.getLocation(), mapState.getSpatialReference());
                PointF devicePoint = mapState.mapToDevice(mapPoint);
                isOnExtent = fittedCreatorBounds.contains((int) devicePoint.x, (int) devicePoint.y);
            }

            locationProvider.onMapExtentChanged(isOnExtent, mapState.getPlanarScale());
        }

    };

    private int fillColor;
    private int outLineColor;
    private boolean isEnablePanOff;
    private PanMode panMode = PanMode.NOTHING;
    private int panCount;
    private boolean isMonitorExtent = true;
    /**
     * Stored and saved with the state, but `showLocation` draws with `navigateSymbol`.
     */
    private Symbol symbol;
    private Symbol navigateSymbol;
    private boolean isDebugMode = false;
    /**
     * Optional scale limit used once when TRACKING starts. Null disables it.
     */
    private Double customMaxScale;

    public LocationRenderer getLocationRenderer() {
        return locationRenderer;
    }

    public boolean isEnablePanOff() {
        return isEnablePanOff;
    }

    /**
     * Shows or hides the debug renderer at once if it exists, then swaps the callout class and
     * hides any open callout.
     */
    public void setDebugMode(boolean isDebugMode) {
        this.isDebugMode = isDebugMode;
        if (debugRenderer != null) {
            debugRenderer.setVisible(isDebugMode);
        }
        updateCallout();
    }

    /**
     * Debug mode uses `DebugCallout` for the filtering text, and normal mode uses `InfoCallout`.
     * Failures are swallowed.
     */
    private void updateCallout() {
        try {
            if (isDebugMode) {
                mapView.getCalloutManager().setCalloutClass(DebugCallout.class);
            } else {
                mapView.getCalloutManager().setCalloutClass(InfoCallout.class);
            }
            mapView.getCalloutManager().hideCallout();
        } catch (Exception e) {

        }

    }

    public boolean isDebugMode() {
        return isDebugMode;
    }

    public void setEnablePanOff(boolean isEnablePanOff) {
        this.isEnablePanOff = isEnablePanOff;
    }

    /**
     * Returns null both when no controller was set and when the weakly held one has been
     * collected.
     */
    public MapController getMapController() {
        return mapController == null ? null : mapController.get();
    }

    public void setMapController(MapController mapController) {
        this.mapController = new WeakReference<>(mapController);
    }

    public void setCustomMaxScale(Double customMaxScale) {
        this.customMaxScale = customMaxScale;
    }

    /**
     * The setup order matters. Providers and style are prepared before the render listener is
     * added, because `onBeginDraw` reads the colours and the provider. If the map is already
     * drawing layers, `onBeginDraw` is invoked directly so the renderers exist without waiting for
     * the next begin-draw callback.
     */
    public LocationManager(MapView mapView,
                           ObjectProvider<Surface> surfaceProvider,
                           ObjectProvider<MapController> mapControllerProvider) {
        super(mapView);

        this.surfaceProvider = surfaceProvider;
        this.mapControllerProvider = mapControllerProvider;
        invalidateProviders();
        compassProvider = new CompassProvider(context);
        setDefaultStyle();
        mapView.addRendererListener(renderListener);
        mapView.addStateListener(stateListener);
        mapView.addGestureHandler(gestureHandler);
        mapView.addTransformationListener(transformationListener);

        compassProvider.addListener(compassListener);

        compassProvider.startTrack();

        registerReceiver();
        if (mapView.isDrawLayers()) {
            renderListener.onBeginDraw(mapView);
        }
    }

    /**
     * Rebuilds the whole provider list with a fresh Settings for every creator, dropping creators
     * whose build returns null. Settings of the previous providers are not carried over; if one was
     * tracked, it is stopped and the new ready provider starts tracking.
     */
    private void invalidateProviders() {
        List<Creator> creators = CreatorsFactory.allCreators();
        boolean wasTracked = false;
        for (ILocationProvider oldProvider : locationProviders) {
            // `|=` makes the flag true if any old provider reports that it was tracking.
            wasTracked |= oldProvider.stopTrack();
        }
        locationProviders.clear();
        for (Creator creator : creators) {
            // Each creator gets fresh default settings. A null from a creator means it cannot
            // supply a provider and is skipped.
            ILocationProvider locationProvider = creator.build(context, new Settings(), BadElfDevice.getBadElfDevice(context));
            if (locationProvider != null) {
                locationProviders.add(locationProvider);
            }
        }
        // Tracking is resumed on whichever new provider is ready first by priority, which is not
        // necessarily the one that was tracking before.
        ILocationProvider locationProvider = wasTracked ? getLocationProvider() : null;
        if (locationProvider != null) {
            locationProvider.startTrack();
        }
    }

    /**
     * Restores the default colours and symbols in the fields only. An existing renderer picks up
     * the colours at the next `onBeginDraw`.
     */
    public void setDefaultStyle() {
        this.fillColor = getColor(R.color.location_fill_background);
        this.outLineColor = getColor(R.color.location_fill_stroke);

        this.symbol = getDefaultSymbol();
        this.navigateSymbol = getDefaultNavigateSymbol();
    }

    private void registerReceiver() {
        // Any previous receiver is unregistered first, so repeated calls, for example from
        // `onRestoreInstanceState`, never leave two receivers registered.
        if (broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
        }
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Every broadcast with an action, whether a Bluetooth ACL connect or disconnect,
                // rebuilds the provider list so an external receiver can be picked up or dropped.
                if (intent == null || intent.getAction() == null) {
                    return;
                }
                invalidateProviders();
            }

        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        ContextCompat.registerReceiver(context, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public Symbol getDefaultSymbol() {
        // A circle in the symbol background colour with an outline, sized from resources.
        SimpleMarkerSymbol markerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE,
                getColor(R.color.location_symbol_background),
                getFloat(R.dimen.location_symbol_size));
        markerSymbol.setOutlineSize(getFloat(R.dimen.location_outline_symbol_size));
        markerSymbol.setOutlineColor(getColor(R.color.location_symbol_outline));
        markerSymbol.setOutline(true);
        return markerSymbol;
    }

    public Symbol getDefaultNavigateSymbol() {
        // Two arrows with the same angle: an outline-sized arrow added as the first layer and the
        // fill arrow as the second, each sized from its own dimension resources.
        ArrowMarkerSymbol outlineSymbol = new ArrowMarkerSymbol(
                getFloat(R.dimen.location_symbol_outline_length),
                getFloat(R.dimen.location_symbol_outline_width),
                getColor(R.color.location_symbol_outline));
        outlineSymbol.setAngle(90);

        ArrowMarkerSymbol arrowMarkerSymbol = new ArrowMarkerSymbol(
                getFloat(R.dimen.location_symbol_length),
                getFloat(R.dimen.location_symbol_width),
                getColor(R.color.location_symbol_background));
        arrowMarkerSymbol.setAngle(90);

        MultiLayerSymbol markerSymbol = new MultiLayerSymbol();
        markerSymbol.addLayer(outlineSymbol);
        markerSymbol.addLayer(arrowMarkerSymbol);
        return markerSymbol;
    }

    /**
     * Stores the active provider's settings and tracking flag, the compass tracking flag, the pan
     * state, the extent monitoring flag, both symbols and both colours. `onRestoreInstanceState`
     * reads them back with the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        savedInstance.putSerializable(KEY_BUNDLE_LOCATION_PROVIDER_SETTINGS, getLocationProvider().getSettings());
        savedInstance.putBoolean(KEY_BUNDLE_IS_LOCATION_TRACKED, getLocationProvider().isTracked());
        savedInstance.putBoolean(KEY_BUNDLE_IS_COMPASS_TRACKED, compassProvider.isTracked());
        savedInstance.putSerializable(KEY_BUNDLE_PAN_MODE, panMode);
        savedInstance.putInt(KEY_BUNDLE_PAN_COUNT, panCount);
        savedInstance.putBoolean(KEY_BUNDLE_IS_MONITOR_EXTENT, isMonitorExtent);
        savedInstance.putSerializable(KEY_BUNDLE_SYMBOL, symbol);
        savedInstance.putSerializable(KEY_BUNDLE_NAVIGATE_SYMBOL, navigateSymbol);
        savedInstance.putInt(KEY_BUNDLE_FILL_COLOR, fillColor);
        savedInstance.putInt(KEY_BUNDLE_OUT_LINE_COLOR, outLineColor);
    }

    /**
     * The list is sorted by each provider's priority in ascending `compareTo` order, and the first
     * provider reporting ready is returned. `locationListener` is attached to it on every call.
     * Null is returned when no provider is ready, including when the list is empty.
     */
    public ILocationProvider getLocationProvider() {
        if (locationProviders.size() > 1) {
            Collections.sort(locationProviders, new Comparator<ILocationProvider>() {

                @Override
                public int compare(ILocationProvider o1, ILocationProvider o2) {
                    return o1.getPriority().compareTo(o2.getPriority());
                }

            });
        }
        for (int i = 0; i < locationProviders.size(); i++) {
            ILocationProvider provider = locationProviders.get(i);
            if (provider.isReady()) {
                provider.addListener(locationListener);
                return provider;
            }
        }
        return null;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstance) {
        // Settings are applied to whichever provider is ready now, which can differ from the one
        // that saved them.
        getLocationProvider().setSettings((Settings) savedInstance.getSerializable(KEY_BUNDLE_LOCATION_PROVIDER_SETTINGS));
        if (savedInstance.getBoolean(KEY_BUNDLE_IS_LOCATION_TRACKED)) {
            getLocationProvider().startTrack();
        }
        if (savedInstance.getBoolean(KEY_BUNDLE_IS_COMPASS_TRACKED)) {
            compassProvider.startTrack();
        }

        // The fields are restored without `setPanMode`, so no change notification is sent and the
        // zoom flag is not armed.
        panMode = (PanMode) savedInstance.getSerializable(KEY_BUNDLE_PAN_MODE);
        panCount = savedInstance.getInt(KEY_BUNDLE_PAN_COUNT);
        isMonitorExtent = savedInstance.getBoolean(KEY_BUNDLE_IS_MONITOR_EXTENT);
        symbol = (Symbol) savedInstance.getSerializable(KEY_BUNDLE_SYMBOL);
        navigateSymbol = (Symbol) savedInstance.getSerializable(KEY_BUNDLE_NAVIGATE_SYMBOL);
        fillColor = savedInstance.getInt(KEY_BUNDLE_FILL_COLOR);
        outLineColor = savedInstance.getInt(KEY_BUNDLE_OUT_LINE_COLOR);
        registerReceiver();
    }

    public void addListener(Listener listener) {
        observable.registerObserver(listener);
    }

    public void removeListener(Listener listener) {
        observable.unregisterObserver(listener);
    }

    public CompassProvider getCompassProvider() {
        return compassProvider;
    }

    public PanMode getPanMode() {
        return panMode;
    }

    /**
     * Does nothing when the mode is unchanged. Any real change resets `panCount`, notifies
     * observers with the old and new modes, and requests a location so the engine emits and
     * `panToLocation` runs under the new mode.
     */
    public void setPanMode(PanMode panMode) {
        if (!this.panMode.equals(panMode)) {
            PanMode oldMode = this.panMode;
            if (panMode.equals(PanMode.TRACKING) ||
                    panMode.equals(PanMode.NAVIGATION)) {
                this._needsZoomToOptimalScale = true;
            }
            this.panMode = panMode;
            this.panCount = 0;
            observable.notifyChangePanMode(oldMode, panMode);
            ILocationProvider locationProvider = getLocationProvider();
            if (locationProvider != null) {
                locationProvider.requestLocation();
            }
        }
    }

    public boolean isMonitorExtent() {
        return isMonitorExtent;
    }

    public void setMonitorExtent(boolean isMonitorExtent) {
        this.isMonitorExtent = isMonitorExtent;
    }

    public Symbol getSymbol() {
        return symbol;
    }

    /**
     * Rejects null with a `NullPointerException`, then requests a location so a fresh fix passes
     * through `showLocation`.
     */
    public void setSymbol(Symbol symbol) {
        if (symbol == null) throw new NullPointerException("Symbol is null.");
        this.symbol = symbol;
        getLocationProvider().requestLocation();
    }

    public Symbol getNavigateSymbol() {
        return navigateSymbol;
    }

    public void setNavigateSymbol(Symbol navigateSymbol) {
        if (navigateSymbol == null) throw new NullPointerException("Symbol is null.");
        this.navigateSymbol = navigateSymbol;
        getLocationProvider().requestLocation();
    }

    public int getFillColor() {
        return fillColor;
    }

    /**
     * Applied immediately when the renderer exists. Otherwise it is kept for the next
     * `onBeginDraw`.
     */
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        if (locationRenderer != null) {
            locationRenderer.setFillColor(fillColor);
        }
    }

    public int getOutlineColor() {
        return outLineColor;
    }

    public void setOutlineColor(int outLineColor) {
        this.outLineColor = outLineColor;
        if (locationRenderer != null) {
            locationRenderer.setOutlineColor(outLineColor);
        }
    }

    /**
     * The debug renderer is updated before the null check, so it tracks raw fixes even when the
     * main renderer is absent. While the compass is tracking, its bearing replaces the fix's own
     * bearing before the fix is drawn.
     */
    private void showLocation(LocationResult result, GeoPoint location) {
        if (debugRenderer != null) {
            debugRenderer.setLocation(result.getLocation());
            debugRenderer.setVisible(isDebugMode);
        }
        if (locationRenderer == null) {
            return;
        }
        try {
            if (compassProvider.isTracked()) {
                result.getLocation().setBearing(compassProvider.getBearing());
            }
            if (result.getLocation().getBearing() == Float.NaN) {
                locationRenderer.setSymbol(navigateSymbol);
            } else {
                locationRenderer.setSymbol(navigateSymbol);
            }
        } catch (Exception e) {
            locationRenderer.setSymbol(navigateSymbol);
        }
        locationRenderer.setLocation(result);
        locationRenderer.setVisible(true);
    }

    /**
     * Only NAVIGATION rotates the map. The current geodesical scale is kept and the angle comes
     * from the engine's render data. Failures are swallowed.
     */
    private void updateMapRotation(LocationEngine.RenderData current) {
        if (panMode == PanMode.NAVIGATION) {
            MapController mapController = mapControllerProvider.get();
            if (mapController == null)
                return;
            try {
                MapState mapState = mapView.getMapState();
                if (mapState == null) {
                    return;
                }
                double currentScale = mapState.getGeodesicalScale();
                MapCamera camera = new MapCamera(currentScale, Double.valueOf(current.getAngle())).expandFullExtent(false);
                camera.transform(mapView);
            } catch (Exception e) {

            }
        }
    }

    /**
     * The engine reports longitude and latitude in WGS84, so the point is projected into the map's
     * spatial reference before the camera is moved.
     */
    private void panToLocation(LocationEngine.RenderData current) {
        MapController mapController = mapControllerProvider.get();
        if (mapController == null)
            return;
        if (panMode == PanMode.NOTHING) {
            return;
        }
        MapState mapState = mapView.getMapState();
        if (mapState == null) {
            return;
        }

        SpatialReference in = SpatialReference.wgs84();
        SpatialReference out = mapState.getSpatialReference();
        GeoPoint point = new GeoPoint(current.getLongitude(), current.getLatitude(), in);
        point = point.castToProjection(out);


        double currentScale = mapState.getPlanarScale();
        double optimalScale = MapState.getOptimalScale();

        // A one-time zoom when TRACKING starts. If the current scale is above the optimal scale,
        // the camera moves to the optimal scale. Otherwise, with a custom limit, the target is the
        // smaller of the limit and the optimal scale. For example, with an optimal scale of 5000
        // and a limit of 2000, a current scale of 1000 becomes 2000, and a current scale of 8000
        // becomes 5000.
        if (isEnablePanOff) {
            if (panMode == PanMode.TRACKING) {
                if (this._needsZoomToOptimalScale) {
                    this._needsZoomToOptimalScale = false;
                    if (currentScale > optimalScale) {
                        MapCamera camera = new MapCamera(optimalScale, MapCamera.ScaleType.PLANAR).expandFullExtent(false);
                        camera.transform(mapView);
                    } else if (customMaxScale != null) {
                        double maxScale = Math.min(customMaxScale, optimalScale);
                        if (currentScale < maxScale) {
                            MapCamera camera = new MapCamera(maxScale, MapCamera.ScaleType.PLANAR).expandFullExtent(false);
                            camera.transform(mapView);
                        }
                    }
                }
            }
        }

        // The camera is centred on the location after any scale change, in every mode except
        // NOTHING.
        MapCamera camera = new MapCamera(point).expandFullExtent(false);
        camera.transform(mapView);
    }

    /**
     * NOTHING leaves the map alone. POSITION only centres on the location. TRACKING centres and
     * zooms once on entry when pan-off is enabled. NAVIGATION centres and rotates the map to the
     * engine's angle.
     */
    public enum PanMode {
        NOTHING,
        POSITION,
        TRACKING,
        NAVIGATION
    }

    public interface Listener {

        void onRendererCreated(@NonNull LocationRenderer renderer);

        void onOutsideLocation();

        void onChangePanMode(@NonNull PanMode oldPanMode, @NonNull PanMode newPanMode);

    }

    /**
     * Detaches the compass listener and stops the compass, drops the engine subscription and
     * unregisters the Bluetooth receiver. The listener field is nulled, so a second call skips its
     * removal.
     */
    public void dispose() {
        if (compassListener != null) {
            compassProvider.removeListener(compassListener);
            compassListener = null;
        }
        compassProvider.stopTrack();
        if (locationEngineSub != null) {
            locationEngineSub.unsubscribe();
            locationEngineSub = null;
        }
        if (broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    /**
     * Each notification walks the observer list from last to first while holding its lock, so the
     * most recently registered listener is called first.
     */
    private static class Observable
            extends android.database.Observable<Listener> {

        public void notifyRendererCreated(@NonNull LocationRenderer renderer) {
            synchronized (mObservers) {
                for (int i = mObservers.size() - 1; i >= 0; i--) {
                    mObservers.get(i).onRendererCreated(renderer);
                }
            }
        }

        public void notifyOutsideLocation() {
            synchronized (mObservers) {
                for (int i = mObservers.size() - 1; i >= 0; i--) {
                    mObservers.get(i).onOutsideLocation();
                }
            }
        }

        public void notifyChangePanMode(@NonNull PanMode oldPanMode, @NonNull PanMode panMode) {
            synchronized (mObservers) {
                for (int i = mObservers.size() - 1; i >= 0; i--) {
                    mObservers.get(i).onChangePanMode(oldPanMode, panMode);
                }
            }
        }

    }

    /**
     * Clears and hides both renderers so a fix outside the extent no longer shows.
     */
    private void hideLocation() {
        if (locationRenderer != null) {
            debugRenderer.setVisible(false);
            locationRenderer.setVisible(false);
            debugRenderer.setLocation(null);
            locationRenderer.setLocation(null);
        }
    }

}
