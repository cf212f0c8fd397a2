// Stand-in for the map engine's MapView (a plain stand-in): keeps the map's layers by priority, its spatial
// reference (the base layer's), full extent, center, scale and rotation; converts map to screen and back;
// turns touches into clicks, long clicks, pans, zooms and rotations; tells its listeners; and draws simply: each
// layer's renderer, then the overlay renderers, on a Canvas (its first child). Other children come from the
// layout (controls found with findViewById).
package com.zenvozo.carrymap.sdk.view.map;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenvozo.carrymap.sdk.R;
import com.zenvozo.carrymap.sdk.RCNativeObject;
import com.zenvozo.carrymap.sdk.detected.DetectResult;
import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.GeoPoint;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.identify.Identifiable;
import com.zenvozo.carrymap.sdk.internal.Crs;
import com.zenvozo.carrymap.sdk.internal.Draw;
import com.zenvozo.carrymap.sdk.internal.Geodesy;
import com.zenvozo.carrymap.sdk.internal.ViewController;
import com.zenvozo.carrymap.sdk.internal.Viewport;
import com.zenvozo.carrymap.sdk.map.MapCamera;
import com.zenvozo.carrymap.sdk.map.MapController;
import com.zenvozo.carrymap.sdk.map.MapState;
import com.zenvozo.carrymap.sdk.map.layer.MapLayer;
import com.zenvozo.carrymap.sdk.map.manager.callout.CalloutManager;
import com.zenvozo.carrymap.sdk.map.manager.draw.DrawManager;
import com.zenvozo.carrymap.sdk.map.manager.graphics.GraphicsManager;
import com.zenvozo.carrymap.sdk.map.manager.location.LocationManager;
import com.zenvozo.carrymap.sdk.map.manager.paint.PaintManager;
import com.zenvozo.carrymap.sdk.map.manager.track.TrackManager;
import com.zenvozo.carrymap.sdk.map.renderer.MapRenderer;
import com.zenvozo.carrymap.sdk.map.touch.GestureHandler;
import com.zenvozo.carrymap.sdk.map.touch.TouchEvent;
import com.zenvozo.carrymap.sdk.rendering.Surface;
import com.zenvozo.carrymap.sdk.view.map.listener.LayerListener;
import com.zenvozo.carrymap.sdk.view.map.listener.RenderListener;
import com.zenvozo.carrymap.sdk.view.map.listener.SimpleClickListener;
import com.zenvozo.carrymap.sdk.view.map.listener.StateListener;
import com.zenvozo.carrymap.sdk.view.map.listener.TransformationListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends RelativeLayout {
    public enum LayerPriorityOrder {
        INC,
        DESC
    }

    /** A layer that can't be drawn with the map (one of the two has an unknown spatial reference). */
    public static class Conflict {
        private final MapLayer addedLayer;

        public Conflict(MapLayer addedLayer) {
            this.addedLayer = addedLayer;
        }

        public MapLayer getAddedLayer() {
            return addedLayer;
        }
    }

    private static final String KEY_SUPER = MapView.class.getName() + ".super";
    private static final String KEY_MANAGERS = MapView.class.getName() + ".managers";
    private static final String KEY_LOCATION = MapView.class.getName() + ".location";
    private static final String KEY_TRACK = MapView.class.getName() + ".track";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ViewController controller = new ViewController(this::invalidateMap);
    private final MapController mapController = new MapController(controller, this::setMapCamera);
    private final Surface surface = new Surface() {
        @Override
        protected void onChanged() {
            invalidateMap();
        }
    };
    private final MapSurface mapSurface;

    private final List<MapLayer> layers = new CopyOnWriteArrayList<>();
    private final List<MapLayer> conflicts = new CopyOnWriteArrayList<>();
    private SpatialReference spatialReference;
    private Envelope fullExtent = Envelope.empty();
    private Viewport viewport;
    private boolean drawLayers;
    /** A camera set before the map could be drawn (no layer or no size yet), applied when it can. */
    private MapCamera pendingCamera;

    private final List<LayerListener> layerListeners = new CopyOnWriteArrayList<>();
    private final List<RenderListener> renderListeners = new CopyOnWriteArrayList<>();
    private final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<TransformationListener> transformationListeners = new CopyOnWriteArrayList<>();
    private final List<GestureHandler> gestureHandlers = new CopyOnWriteArrayList<>();
    private SimpleClickListener clickListener;

    private final List<GraphicsManager> graphicsManagers = new CopyOnWriteArrayList<>();
    private final CalloutManager calloutManager;
    private final PaintManager paintManager;
    private final GraphicsManager graphicsManager;
    private final DrawManager drawManager;
    private LocationManager locationManager;
    private TrackManager trackManager;

    private boolean allowRotation;
    private boolean checkFullExtent;
    private boolean enableMoveTouches;
    private boolean enablePanOff;
    private boolean enableTouches;
    private boolean enableZoomGestures;

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private double touchAngle = Double.NaN;
    private Geometry flashGeometry;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MapView, defStyleAttr, 0);
        int calloutStyle = a.getResourceId(R.styleable.MapView_calloutStyle, R.style.InfoCallout);
        allowRotation = a.getBoolean(R.styleable.MapView_isAllowRotation, true);
        checkFullExtent = a.getBoolean(R.styleable.MapView_isCheckFullExtent, false);
        enableMoveTouches = a.getBoolean(R.styleable.MapView_isEnableMoveTouches, true);
        enablePanOff = a.getBoolean(R.styleable.MapView_isEnablePanOff, true);
        enableTouches = a.getBoolean(R.styleable.MapView_isEnableTouches, true);
        enableZoomGestures = a.getBoolean(R.styleable.MapView_isEnableZoomGestures, true);
        a.recycle();

        mapSurface = new MapSurface(context);
        addView(mapSurface, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        calloutManager = new CalloutManager(this, calloutStyle);
        paintManager = new PaintManager(this);
        graphicsManager = new GraphicsManager(this, () -> surface, () -> mapController, MapRenderer.Priority.GRAPHICS);
        drawManager = new DrawManager(surface, mapController);
        gestureDetector = new GestureDetector(context, new Gestures());
        scaleDetector = new ScaleGestureDetector(context, new Zoom());
    }

    // ---- layers

    /**
     * Adds the layer; it is loaded and drawn once the current UI work is done. A loaded layer gives a map
     * without a spatial reference its state at once (the caller may go on to use it).
     */
    public void addLayer(MapLayer layer) {
        if (layers.contains(layer))
            return;
        layers.add(layer);
        for (LayerListener listener : layerListeners)
            listener.onAdded(this, layer);
        boolean shown = spatialReference == null && layer.isLoad();
        if (shown)
            show(layer);
        handler.post(() -> {
            if (!layers.contains(layer))
                return;
            boolean loaded = layer.load();
            if (loaded && !shown)
                show(layer);
            for (LayerListener listener : layerListeners)
                listener.onLoaded(this, layer, loaded);
            invalidateMap();
        });
    }

    /** The layers in drawing order (INC: the base layer first). */
    public List<MapLayer> getLayers() {
        return getLayers(LayerPriorityOrder.INC);
    }

    public LinkedList<MapLayer> getLayers(LayerPriorityOrder order) {
        LinkedList<MapLayer> sorted = new LinkedList<>(layers);
        Comparator<MapLayer> byPriority = (a, b) -> Integer.compare(a.getPriority(), b.getPriority());
        Collections.sort(sorted, order == LayerPriorityOrder.INC ? byPriority : byPriority.reversed());
        return sorted;
    }

    public void removeLayer(MapLayer layer) {
        if (!layers.remove(layer))
            return;
        conflicts.remove(layer);
        layer.detach();
        for (LayerListener listener : layerListeners)
            listener.onRemoved(this, layer);
        if (layers.isEmpty())
            reset();
        invalidateMap();
    }

    /** Removes the layer and initializes the map again from the layers left (see reinitMap). */
    public Pair<MapLayer, Boolean> removeLayerWithReinit(MapLayer layer) {
        removeLayer(layer);
        return reinitMap(false);
    }

    /**
     * Initializes the map again from its loaded layers: the lowest (base) layer gives the spatial reference
     * and the others are drawn with it where they can. Returns the base layer (null: none) and whether every
     * layer could be drawn. With resetExtent the map shows the whole full extent; otherwise it keeps its
     * center (in the new spatial reference), scale and rotation.
     */
    public Pair<MapLayer, Boolean> reinitMap(boolean resetExtent) {
        MapLayer base = null;
        for (MapLayer layer : getLayers(LayerPriorityOrder.INC)) {
            if (layer.isLoad() && !layer.isDispose()) {
                base = layer;
                break;
            }
        }
        Viewport old = viewport;
        MapState oldState = getMapStateOrNull();
        for (MapLayer layer : layers)
            layer.detach();
        conflicts.clear();
        if (base == null) {
            reset();
            for (LayerListener listener : layerListeners)
                listener.onReinit(this);
            return new Pair<>(null, true);
        }
        boolean all = true;
        setSpatialReference(base.getSpatialReference());
        fullExtent = Envelope.empty();
        for (MapLayer layer : getLayers(LayerPriorityOrder.INC)) {
            if (layer.isLoad() && !layer.isDispose())
                all &= attach(layer, false);
        }
        notifyFullExtent();
        if (!resetExtent && old != null && oldState != null) {
            viewport = null;
            initViewport();
            if (viewport != null) {
                MapCamera camera = new MapCamera(oldState.getPosition(), oldState.getPlanarScale(),
                        MapCamera.ScaleType.PLANAR, old.rotation);
                setViewport(camera.move(viewport, getMapStateOrNull()), true, true);
            }
        } else {
            viewport = null;
            initViewport();
        }
        for (LayerListener listener : layerListeners)
            listener.onReinit(this);
        invalidateMap();
        return new Pair<>(base, all);
    }

    /** Draws the layer again (its data changed). */
    public void invalidate(MapLayer layer) {
        if (layer != null && layer.getMapRenderer() != null)
            layer.getMapRenderer().invalidate();
        invalidateMap();
    }

    /** What every loaded, visible layer that identifies finds at the point (the topmost layer's first). */
    public List<DetectResult> identify(GeoPoint point) {
        List<DetectResult> results = new ArrayList<>();
        MapState state = getMapState();
        if (state == null)
            return results;
        for (MapLayer layer : getLayers(LayerPriorityOrder.DESC)) {
            if (layer instanceof Identifiable && layer.isLoad() && layer.isVisible() && !layer.isDispose()) {
                DetectResult result = ((Identifiable) layer).identify(point, state, null);
                if (result != null)
                    results.add(result);
            }
        }
        return results;
    }

    /** Draws every layer again. */
    public void refresh() {
        for (MapLayer layer : layers)
            invalidate(layer);
    }

    /** A loaded layer: the first gives the map its spatial reference; the others are drawn with it. */
    private void show(MapLayer layer) {
        if (spatialReference == null) {
            setSpatialReference(layer.getSpatialReference());
            fullExtent = Envelope.empty();
            attach(layer, true);
            notifyFullExtent();
            initViewport();
        } else {
            Envelope before = fullExtent;
            if (attach(layer, true) && before != fullExtent)
                notifyFullExtent();
        }
    }

    /** Gives the layer its renderer; false (and a conflict) when it can't be drawn with the map. */
    private boolean attach(MapLayer layer, boolean tell) {
        if (layer.getSpatialReference().isUnknown() != spatialReference.isUnknown()) {
            conflicts.add(layer);
            if (tell) {
                Conflict conflict = new Conflict(layer);
                for (LayerListener listener : layerListeners)
                    listener.onConflict(this, conflict);
            }
            return false;
        }
        layer.attach(mapController);
        Envelope extent = layer.getFullExtent();
        if (extent != null && !extent.isEmpty()) {
            Envelope e = spatialReference.isUnknown() ? extent : extent.castToProjection(spatialReference);
            fullExtent = fullExtent.isEmpty() ? e : new Envelope(Math.min(fullExtent.getXMin(), e.getXMin()),
                    Math.min(fullExtent.getYMin(), e.getYMin()), Math.max(fullExtent.getXMax(), e.getXMax()),
                    Math.max(fullExtent.getYMax(), e.getYMax()), spatialReference);
        }
        return true;
    }

    private void setSpatialReference(SpatialReference spatialReference) {
        boolean changed = this.spatialReference == null || spatialReference == null
                || !String.valueOf(this.spatialReference).equals(String.valueOf(spatialReference));
        this.spatialReference = spatialReference;
        if (changed && spatialReference != null)
            for (StateListener listener : stateListeners)
                listener.onSpatialReferenceChanged(this, spatialReference);
    }

    private void notifyFullExtent() {
        for (StateListener listener : stateListeners)
            listener.onFullExtentChanged(this, fullExtent);
    }

    /** No layers left: the map stops drawing and forgets its spatial reference. */
    private void reset() {
        endDraw();
        spatialReference = null;
        fullExtent = Envelope.empty();
        viewport = null;
        pendingCamera = null;
        controller.setViewport(null);
    }

    // ---- state and camera

    /** The map's current state, or null while it isn't drawn. */
    public MapState getMapState() {
        return viewport == null || spatialReference == null ? null
                : new MapState(viewport, spatialReference, fullExtent, checkFullExtent);
    }

    public MapState getMapStateOrNull() {
        return getMapState();
    }

    public boolean isDrawLayers() {
        return drawLayers;
    }

    /** Moves the map as the camera says; notify: whether the transformation listeners hear of it. */
    public void setMapCamera(MapCamera camera, boolean notify) {
        MapState state = getMapState();
        if (state == null) {
            pendingCamera = camera;
            return;
        }
        setViewport(camera.move(viewport, state), notify, camera.isExpandFullExtent());
    }

    /** The first viewport, showing the full extent, once the map has a spatial reference and a size. */
    private void initViewport() {
        if (spatialReference == null || mapSurface.getWidth() == 0 || mapSurface.getHeight() == 0)
            return;
        Crs crs = Geodesy.crs(spatialReference);
        double dpi = getResources().getDisplayMetrics().densityDpi;
        Viewport v = new Viewport(crs, 0, 0, 1, 0, mapSurface.getWidth(), mapSurface.getHeight(), dpi);
        if (!fullExtent.isEmpty()) {
            double res = v.resolutionToFit(fullExtent.getWidth(), fullExtent.getHeight());
            v = v.moved((fullExtent.getXMin() + fullExtent.getXMax()) / 2, (fullExtent.getYMin() + fullExtent.getYMax()) / 2,
                    res > 0 ? res : 1, 0);
        }
        viewport = v;
        controller.setViewport(v);
        beginDraw();
        notifyTransformation(null, v);
        MapCamera camera = pendingCamera;
        pendingCamera = null;
        if (camera != null)
            setMapCamera(camera, true);
    }

    private void setViewport(Viewport v, boolean notify, boolean mayLeaveFullExtent) {
        if (viewport == null)
            return;
        if (!allowRotation)
            v = v.moved(v.centerX, v.centerY, v.resolution, 0);
        if (checkFullExtent && !mayLeaveFullExtent && !fullExtent.isEmpty()) {
            v = v.moved(Math.max(fullExtent.getXMin(), Math.min(fullExtent.getXMax(), v.centerX)),
                    Math.max(fullExtent.getYMin(), Math.min(fullExtent.getYMax(), v.centerY)), v.resolution, v.rotation);
        }
        Viewport old = viewport;
        viewport = v;
        controller.setViewport(v);
        calloutManager.place();
        if (notify)
            notifyTransformation(old, v);
        invalidateMap();
    }

    private void notifyTransformation(Viewport old, Viewport v) {
        MapState state = getMapState();
        if (state == null)
            return;
        for (TransformationListener listener : transformationListeners) {
            listener.onExtentChanged(this, state);
            if (old == null || old.resolution != v.resolution) {
                double oldScale = old == null ? 0 : old.planarScale();
                listener.onScaleChanged(this, oldScale, v.planarScale());
                listener.onRealScaleChanged(this, state.getGeodesicalScale());
            }
            if (old != null && old.rotation != v.rotation)
                listener.onRotationChanged(this, v.rotation, old.rotation);
        }
    }

    private void beginDraw() {
        if (drawLayers || viewport == null || !isAttachedToWindow())
            return;
        drawLayers = true;
        for (RenderListener listener : renderListeners)
            listener.onBeginDraw(this);
        for (TransformationListener listener : transformationListeners)
            listener.onDrawStateChanged(this, true);
        invalidateMap();
    }

    private void endDraw() {
        if (!drawLayers)
            return;
        drawLayers = false;
        for (RenderListener listener : renderListeners)
            listener.onEndDraw(this);
        for (TransformationListener listener : transformationListeners)
            listener.onDrawStateChanged(this, false);
    }

    /** Shows the geometry highlighted for the time (milliseconds). */
    public void flash(Geometry geometry, int duration) {
        flashGeometry = geometry;
        invalidateMap();
        handler.postDelayed(() -> {
            if (flashGeometry == geometry) {
                flashGeometry = null;
                invalidateMap();
            }
        }, duration);
    }

    /** Asks for the map to be drawn again (any thread). */
    public void invalidateMap() {
        mapSurface.postInvalidate();
    }

    // ---- touches

    public void setEnableTouches(boolean enableTouches) {
        this.enableTouches = enableTouches;
    }

    /** Whether moving the map by hand stops following the location. */
    public void setEnablePanOff(boolean enablePanOff) {
        this.enablePanOff = enablePanOff;
        if (locationManager != null)
            locationManager.setEnablePanOff(enablePanOff);
    }

    public void setClickListener(SimpleClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private float offsetY() {
        return mapSurface.getY();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableTouches)
            return false;
        if (paintManager.onTouch(event, offsetY()))
            return true;
        if (drawManager.onTouch(event, offsetY(), viewport))
            return true;
        List<GestureHandler> handlers = new ArrayList<>(gestureHandlers);
        Collections.sort(handlers, (a, b) -> Integer.compare(b.getPriority(), a.getPriority()));
        for (GestureHandler gestureHandler : handlers) {
            if (gestureHandler.onTouch(this, event))
                return true;
        }
        if (viewport == null)
            return true;
        if (enableZoomGestures)
            scaleDetector.onTouchEvent(event);
        rotate(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /** Two fingers turning turn the map. */
    private void rotate(MotionEvent event) {
        if (!allowRotation || event.getPointerCount() != 2 || event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            touchAngle = Double.NaN;
            return;
        }
        double angle = Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
        if (!Double.isNaN(touchAngle) && viewport != null) {
            double delta = angle - touchAngle;
            setViewport(viewport.moved(viewport.centerX, viewport.centerY, viewport.resolution, viewport.rotation - delta),
                    true, false);
        }
        touchAngle = angle;
    }

    private void zoomAbout(float x, float y, double factor) {
        double[] before = viewport.toMap(x, y);
        Viewport v = viewport.moved(viewport.centerX, viewport.centerY, viewport.resolution / factor, viewport.rotation);
        double[] after = v.toMap(x, y);
        setViewport(v.moved(v.centerX + before[0] - after[0], v.centerY + before[1] - after[1], v.resolution, v.rotation),
                true, false);
    }

    private TouchEvent touchEvent(MotionEvent event) {
        return new TouchEvent(event, offsetY(), getMapState());
    }

    private class Gestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (drawManager.click(e.getX(), e.getY() - offsetY(), viewport))
                return true;
            for (GraphicsManager manager : graphicsManagers)
                if (manager.click(e.getX(), e.getY() - offsetY(), viewport))
                    return true;
            if (clickListener != null)
                clickListener.onClick(MapView.this, touchEvent(e));
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (clickListener != null)
                clickListener.onLongClick(MapView.this, touchEvent(e));
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (enableZoomGestures)
                zoomAbout(e.getX(), e.getY() - offsetY(), 2);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!enableMoveTouches || e2.getPointerCount() > 1 || scaleDetector.isInProgress())
                return false;
            double[] a = viewport.toMap(viewport.width / 2.0, viewport.height / 2.0);
            double[] b = viewport.toMap(viewport.width / 2.0 + distanceX, viewport.height / 2.0 + distanceY);
            setViewport(viewport.moved(viewport.centerX + b[0] - a[0], viewport.centerY + b[1] - a[1],
                    viewport.resolution, viewport.rotation), true, false);
            return true;
        }
    }

    private class Zoom extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomAbout(detector.getFocusX(), detector.getFocusY() - offsetY(), detector.getScaleFactor());
            return true;
        }
    }

    // ---- listeners

    public void addLayerListener(LayerListener listener) {
        layerListeners.add(listener);
    }

    public void removeLayerListener(LayerListener listener) {
        layerListeners.remove(listener);
    }

    public void addRendererListener(RenderListener listener) {
        renderListeners.add(listener);
    }

    public void removeRendererListener(RenderListener listener) {
        renderListeners.remove(listener);
    }

    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public void addTransformationListener(TransformationListener listener) {
        transformationListeners.add(listener);
    }

    public void removeTransformationListener(TransformationListener listener) {
        transformationListeners.remove(listener);
    }

    public void addGestureHandler(GestureHandler gestureHandler) {
        gestureHandlers.add(gestureHandler);
    }

    public void removeGestureHandler(GestureHandler gestureHandler) {
        gestureHandlers.remove(gestureHandler);
    }

    // ---- managers

    public MapController getMapController() {
        return mapController;
    }

    public CalloutManager getCalloutManager() {
        return calloutManager;
    }

    public PaintManager getPaintManager() {
        return paintManager;
    }

    public GraphicsManager getGraphicsManager() {
        return graphicsManager;
    }

    public DrawManager getDrawManager() {
        return drawManager;
    }

    /** The location marker, pan modes and location providers of this view; made when first asked for. */
    public synchronized LocationManager getLocationManager() {
        if (locationManager == null) {
            locationManager = new LocationManager(this, () -> surface, () -> mapController);
            locationManager.setEnablePanOff(enablePanOff);
        }
        return locationManager;
    }

    /** The recorded track drawn in this view; made when first asked for. */
    public synchronized TrackManager getTrackManager() {
        if (trackManager == null)
            trackManager = new TrackManager(this, () -> surface, () -> mapController);
        return trackManager;
    }

    /** A graphics manager of this view: taps on its clickable graphics go to it before the click listener. */
    public void addGraphicsManager(GraphicsManager manager) {
        graphicsManagers.add(manager);
    }

    // ---- view

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewport != null)
            beginDraw();
    }

    @Override
    protected void onDetachedFromWindow() {
        endDraw();
        super.onDetachedFromWindow();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable(KEY_SUPER, super.onSaveInstanceState());
        Bundle managers = new Bundle();
        graphicsManager.onSaveInstanceState(managers);
        if (locationManager != null) {
            Bundle location = new Bundle();
            locationManager.onSaveInstanceState(location);
            managers.putBundle(KEY_LOCATION, location);
        }
        if (trackManager != null) {
            Bundle track = new Bundle();
            trackManager.onSaveInstanceState(track);
            managers.putBundle(KEY_TRACK, track);
        }
        state.putBundle(KEY_MANAGERS, managers);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }
        super.onRestoreInstanceState(((Bundle) state).getParcelable(KEY_SUPER));
        Bundle managers = ((Bundle) state).getBundle(KEY_MANAGERS);
        if (managers == null)
            return;
        graphicsManager.onRestoreInstanceState(managers);
        if (managers.getBundle(KEY_LOCATION) != null)
            getLocationManager().onRestoreInstanceState(managers.getBundle(KEY_LOCATION));
        if (managers.getBundle(KEY_TRACK) != null)
            getTrackManager().onRestoreInstanceState(managers.getBundle(KEY_TRACK));
    }

    /** The map's canvas: the layers' renderers, then the overlays (location, graphics, painting). */
    private class MapSurface extends View {
        MapSurface(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xE8));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (viewport == null) {
                initViewport();
            } else if (w > 0 && h > 0) {
                Viewport old = viewport;
                viewport = viewport.resized(w, h);
                controller.setViewport(viewport);
                calloutManager.place();
                notifyTransformation(old, viewport);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Viewport v = viewport;
            if (v == null)
                return;
            for (MapLayer layer : getLayers(LayerPriorityOrder.INC)) {
                MapRenderer renderer = layer.getMapRenderer();
                if (renderer != null && layer.isVisible())
                    renderer.draw(canvas, v, null);
            }
            List<MapRenderer> overlays = new ArrayList<>();
            for (RCNativeObject object : surface.getRenderers())
                if (object instanceof MapRenderer && !object.isDispose())
                    overlays.add((MapRenderer) object);
            Collections.sort(overlays, (a, b) -> Integer.compare(a.getPriority(), b.getPriority()));
            for (MapRenderer overlay : overlays) {
                overlay.onDrawFrame();
                overlay.draw(canvas, v, null);
            }
            Geometry flash = flashGeometry;
            if (flash != null)
                Draw.shape(canvas, Draw.toDevice(Geometry.shapeOf(flash), Geodesy.crs(flash.getSpatialReference()), v),
                        0, v, 0xFFFFC107);
            paintManager.draw(canvas);
        }
    }
}
