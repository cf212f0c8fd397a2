/*
 * Records a GPS track as one map graphic held in its own GraphicsManager under a fixed id, and the
 * track counts as started exactly while that graphic exists. Location fixes delivered to the
 * exposed listener extend the graphic's geometry. TrackListeners hear when the track starts, when
 * its geometry changes, when it stops and when providers are unavailable. Providers are rebuilt
 * from every creator at construction and on each Bluetooth connect or disconnect, and the first
 * ready one in ascending priority is used. Render callbacks report the state when drawing begins
 * and stop the track when drawing ends.
 */
package com.zenvozo.carrymap.sdk.map.manager.track;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.zenvozo.carrymap.gps.FixType;
import com.zenvozo.carrymap.gps.LocationListener;
import com.zenvozo.carrymap.gps.LocationResult;
import com.zenvozo.carrymap.gps.Settings;
import com.zenvozo.carrymap.gps.SimpleLocationListener;
import com.zenvozo.carrymap.gps.badelf.BadElfDevice;
import com.zenvozo.carrymap.gps.creators.Creator;
import com.zenvozo.carrymap.gps.creators.CreatorsFactory;
import com.zenvozo.carrymap.gps.provider.ILocationProvider;
import com.zenvozo.carrymap.sdk.R;
import com.zenvozo.carrymap.sdk.display.LineSymbolEx;
import com.zenvozo.carrymap.sdk.display.MultiLayerSymbol;
import com.zenvozo.carrymap.sdk.display.SimpleLineSymbol;
import com.zenvozo.carrymap.sdk.display.SimpleMarkerSymbol;
import com.zenvozo.carrymap.sdk.display.Symbol;
import com.zenvozo.carrymap.sdk.geometry.GeoPoint;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.map.MapController;
import com.zenvozo.carrymap.sdk.map.ObjectProvider;
import com.zenvozo.carrymap.sdk.map.manager.MapManager;
import com.zenvozo.carrymap.sdk.map.manager.graphics.Graphics;
import com.zenvozo.carrymap.sdk.map.manager.graphics.GraphicsManager;
import com.zenvozo.carrymap.sdk.map.renderer.MapRenderer;
import com.zenvozo.carrymap.sdk.rendering.Surface;
import com.zenvozo.carrymap.sdk.view.map.MapView;
import com.zenvozo.carrymap.sdk.view.map.listener.RenderListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Call dispose() when done, since the constructor registers a broadcast receiver on the context.
 */
public class TrackManager extends MapManager {
    private static final String TAG = TrackManager.class.getName();

    private static final String KEY_BUNDLE_SYMBOL = TAG + ".key_bundle_symbol";
    private static final String KEY_BUNDLE_GRAPHICS_MANAGER_STATE = TAG + ".key_bundle_graphics_manager_state";
    private static final String KEY_BUNDLE_LOCATION_PROVIDER_SETTINGS = TAG + ".key_bundle_location_provider_settings";
    private static final String KEY_BUNDLE_IS_LOCATION_TRACKED = TAG + ".key_bundle_is_location_tracked";
    /**
     * Compared with Location.distanceTo, which measures in meters, so any fix more than 10 m from
     * the last appended point is appended whatever its direction.
     */
    private static final int MIN_DISTANCE_FOR_UPDATE = 10;
    /**
     * The single id the track uses in its graphics manager; isStarted checks whether a graphic
     * with this id exists.
     */
    private static final int GRAPHICS_ID = 1;

    private final TrackObservable trackObservable = new TrackObservable();
    private final List<ILocationProvider> locationProviders = new ArrayList<>();
    private final GraphicsManager graphicsManager;
    private Symbol symbol;
    @Nullable
    private BroadcastReceiver broadcastReceiver;

    private final RenderListener renderListener = new RenderListener() {
        @Override
        public void onBeginDraw(MapView mapView) {
            // Does nothing unless a track is running.
            if (isStarted()) {
                if (getLocationProvider().isAvailableProviders()) {
                    trackObservable.notifyStartTrack();
                } else {
                    // Removing the graphic makes isStarted false, so later fixes are ignored and
                    // stop() becomes a no-op.
                    graphicsManager.removeGraphics(GRAPHICS_ID);
                    getLocationProvider().stopTrack();
                    trackObservable.notifyProvidersNotAvailable();
                }
            }
        }

        @Override
        public void onEndDraw(MapView mapView) {
            // Any end of drawing stops a running track, and listeners receive its final geometry;
            // it does nothing when no track is running.
            stop();
        }
    };

    private final LocationListener locationListener = new SimpleLocationListener() {
        // Last appended fix, not the last received one; null until the first point is appended.
        private Location location;
        private Double lastAngle;
        // Bearing in degrees from the last appended fix to the newest fix, from atan2(dLon, dLat),
        // so 0 is north and 90 is east. After the first append lastAngle is 0, so the second
        // point's turn is measured against north.
        private double targetAngle = 0;

        @Override
        public void onLocationChanged(LocationResult locationResult) {
            // Only NEWEST fixes extend the track; other types such as LAST_KNOWN are dropped.
            if (locationResult.getFixType() != FixType.NEWEST) {
                return;
            }
            if (isStarted()) {
                final Geometry geometry = getGeometry();
                double delta = 0, distance = 0;

                if (location != null && lastAngle != null) {
                    final Location current = locationResult.getLocation();
                    targetAngle = Math.toDegrees(Math.atan2((current.getLongitude() - location.getLongitude()),
                            (current.getLatitude() - location.getLatitude())));
                    final double angle = lastAngle;
                    // Wraps the turn into -180..180: lastAngle 170 and target -170 give 340,
                    // wrapped to -20, so a small turn across south reads as 20 degrees rather than
                    // 340.
                    delta = angle - targetAngle;
                    if (delta > 180) {
                        delta -= 360;
                    } else if (delta < -180) {
                        delta += 360;
                    }
                }

                // The point is built in the geometry's own spatial reference so it matches the
                // points already there.
                GeoPoint point = new GeoPoint(locationResult.getLocation(), geometry.getSpatialReference());
                // An empty geometry, or no point appended yet, leaves distance at 0; the checks
                // below append the point anyway.
                if (!geometry.isEmpty() && location != null) {
                    distance = location.distanceTo(locationResult.getLocation());
                }

                // A fix is appended when the track is empty or no point was appended yet, when it
                // moved more than 10 m, or when
                // it moved more than 2 m and turned more than 10 degrees. For example, 5 m with a
                // 15-degree turn is appended, but 5 m straight ahead is not. location and
                // lastAngle change only here, so both are measured from the last appended point,
                // not the last fix.
                if (geometry.isEmpty() || location == null || distance > MIN_DISTANCE_FOR_UPDATE || (distance > 2 && Math.abs(delta) > 10)) {
                    // The reference fix and angle move before the point is added, so the next fix
                    // is measured from this one. Listeners receive the same geometry object that
                    // was just changed.
                    location = locationResult.getLocation();
                    lastAngle = targetAngle;
                    geometry.addPoint(point);
                    graphicsManager.invalidate();
                    trackObservable.notifyGeometryChanged(geometry);
                }
            }
        }
    };

    public TrackManager(MapView mapView, ObjectProvider<Surface> surfaceProvider,
                        ObjectProvider<MapController> mapControllerProvider) {
        // If the map is already drawing layers, onBeginDraw is replayed so listeners learn the
        // state without waiting for the next frame.
        super(mapView);

        graphicsManager = new GraphicsManager(
                mapView,
                surfaceProvider,
                mapControllerProvider,
                MapRenderer.Priority.TRACK
        );

        // The default symbol is used until setSymbol or a restored state replaces it.
        symbol = getDefaultSymbol();

        mapView.addRendererListener(renderListener);
        invalidateLocationProviders();
        if (mapView.isDrawLayers()) {
            renderListener.onBeginDraw(mapView);
        }

        registerReceiver();
    }

    /**
     * Nothing in this class subscribes this listener to a provider, so the caller must deliver
     * fixes to it.
     */
    public LocationListener getLocationListener() {
        return locationListener;
    }

    /**
     * Replaces the providers with one for each creator that builds one; creators returning null are
     * skipped.
     */
    private void invalidateLocationProviders() {
        // Running old providers are stopped before the list is cleared so none keeps tracking
        // unreferenced.
        for (ILocationProvider old : locationProviders) {
            if (old.isTracked()) {
                old.stopTrack();
            }
        }
        locationProviders.clear();
        for (Creator creator : CreatorsFactory.allCreators()) {
            // Every new provider gets fresh default Settings, so settings applied to an earlier
            // provider through onRestoreInstanceState do not carry over.
            ILocationProvider provider = creator.build(context, new Settings(), BadElfDevice.getBadElfDevice(context));
            if (provider != null) {
                locationProviders.add(provider);
            }
        }
        final ILocationProvider current = getLocationProvider();
        // A rebuild during a running track continues tracking on whichever provider is now
        // selected.
        if (isStarted() && current != null) {
            current.startTrack();
        }
    }

    private void registerReceiver() {
        // Any earlier receiver is unregistered first, so calling this again, as
        // onRestoreInstanceState does, never leaves two receivers registered.
        if (broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
        }
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null) {
                    return;
                }
                // Every ACL connect or disconnect rebuilds the whole provider list.
                invalidateLocationProviders();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        ContextCompat.registerReceiver(context, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @NonNull
    public Symbol getDefaultSymbol() {
        final MultiLayerSymbol symbol = new MultiLayerSymbol();
        symbol.addLayer(
                new SimpleLineSymbol(
                        SimpleLineSymbol.Style.SOLID,
                        getColor(R.color.track_first_line_color),
                        getFloat(R.dimen.track_first_line_size),
                        LineSymbolEx.JoinType.ROUND)
        );
        symbol.addLayer(
                new SimpleLineSymbol(
                        SimpleLineSymbol.Style.DASH,
                        getColor(R.color.track_second_line_color),
                        getFloat(R.dimen.track_second_line_size),
                        LineSymbolEx.JoinType.ROUND)
        );
        symbol.addLayer(
                new SimpleMarkerSymbol(
                        SimpleMarkerSymbol.Style.CIRCLE,
                        getColor(R.color.track_first_marker_color),
                        getFloat(R.dimen.track_first_marker_size)
                )
        );
        symbol.addLayer(
                new SimpleMarkerSymbol(
                        SimpleMarkerSymbol.Style.CIRCLE,
                        getColor(R.color.track_second_marker_color),
                        getFloat(R.dimen.track_second_marker_size)
                )
        );
        return symbol;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The graphics state goes in a nested bundle. The current provider's settings and tracking
        // flag are saved along with the symbol, so the symbol must be Serializable.
        Bundle bundle = new Bundle();
        graphicsManager.onSaveInstanceState(bundle);
        outState.putBundle(KEY_BUNDLE_GRAPHICS_MANAGER_STATE, bundle);
        outState.putSerializable(KEY_BUNDLE_LOCATION_PROVIDER_SETTINGS, getLocationProvider().getSettings());
        outState.putBoolean(KEY_BUNDLE_IS_LOCATION_TRACKED, getLocationProvider().isTracked());
        outState.putSerializable(KEY_BUNDLE_SYMBOL, symbol);
    }

    @Override
    public void onRestoreInstanceState(Bundle outState) {
        // Reads the keys written by onSaveInstanceState. Tracking restarts on whichever provider
        // is ready now, which may not be the one that was saved, and the receiver is registered
        // again.
        Bundle bundle = outState.getBundle(KEY_BUNDLE_GRAPHICS_MANAGER_STATE);
        graphicsManager.onRestoreInstanceState(bundle);
        getLocationProvider().setSettings((Settings) outState.getSerializable(KEY_BUNDLE_LOCATION_PROVIDER_SETTINGS));
        if (outState.getBoolean(KEY_BUNDLE_IS_LOCATION_TRACKED)) {
            getLocationProvider().startTrack();
        }
        symbol = (Symbol) outState.getSerializable(KEY_BUNDLE_SYMBOL);
        registerReceiver();
    }

    public ILocationProvider getLocationProvider() {
        // The list is sorted in place by ascending priority on every call.
        if (locationProviders.size() > 1) {
            Collections.sort(locationProviders, new Comparator<ILocationProvider>() {
                @Override
                public int compare(ILocationProvider o1, ILocationProvider o2) {
                    return o1.getPriority().compareTo(o2.getPriority());
                }
            });
        }

        for (int i = 0; i < locationProviders.size(); i++) {
            final ILocationProvider provider = locationProviders.get(i);
            // Returns the first ready provider, or null when the list is empty or none is ready.
            if (provider.isReady()) {
                return provider;
            }
        }

        return null;
    }

    public void addTrackListener(@NonNull TrackListener listener) {
        trackObservable.registerObserver(listener);
    }

    public void removeTrackListener(@NonNull TrackListener listener) {
        trackObservable.unregisterObserver(listener);
    }

    public GraphicsManager getGraphicsManager() {
        return graphicsManager;
    }

    public Symbol getSymbol() {
        return symbol;
    }

    public void setSymbol(Symbol symbol) {
        // The symbol is always stored, so a later start() uses it. The live graphic is only
        // updated while a track is running.
        this.symbol = symbol;
        if (isStarted()) {
            graphicsManager.getGraphics(GRAPHICS_ID).setSymbol(symbol);
            graphicsManager.invalidate();
        }
    }

    public boolean isStarted() {
        return graphicsManager.getGraphics(GRAPHICS_ID) != null;
    }

    /**
     * Throws if already started or no provider is ready. The graphics is added before the provider
     * starts, so isStarted is
     * already true when the first fixes arrive.
     */
    public void start(@NonNull Geometry geometry) {
        if (isStarted()) {
            throw new IllegalStateException("TrackManager already started.");
        }

        final ILocationProvider provider = getLocationProvider();
        if (provider == null) {
            throw new IllegalStateException("No location provider is ready.");
        }
        Graphics graphics = new Graphics(GRAPHICS_ID, geometry, symbol);
        graphicsManager.putGraphics(graphics);
        provider.startTrack();
        // Replays onBeginDraw so listeners hear of the start at once. If providers are
        // unavailable, that call removes the graphic again.
        if (mapView.isDrawLayers()) {
            renderListener.onBeginDraw(mapView);
        }
    }

    public void stop() {
        if (!isStarted()) {
            return;
        }

        // The geometry sent to listeners comes from the removed graphic, since getGeometry returns
        // null once it is gone.
        Graphics graphics = graphicsManager.removeGraphics(GRAPHICS_ID);
        getLocationProvider().stopTrack();
        trackObservable.notifyStopTrack(graphics.getGeometry());
    }

    /**
     * Call this after editing the geometry from getGeometry directly; it redraws and notifies
     * listeners, and does nothing when no track is running.
     */
    public void invalidate() {
        if (isStarted()) {
            graphicsManager.invalidate();
            trackObservable.notifyGeometryChanged(getGeometry());
        }
    }

    /**
     * Returns the live geometry object rather than a copy, or null when no track is running.
     */
    public Geometry getGeometry() {
        if (isStarted()) {
            return graphicsManager.getGraphics(GRAPHICS_ID).getGeometry();
        }
        return null;
    }

    /**
     * Only unregisters the receiver. It neither stops a running track nor removes the render
     * listener. A second call does nothing.
     */
    public void dispose() {
        if (broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }
}
