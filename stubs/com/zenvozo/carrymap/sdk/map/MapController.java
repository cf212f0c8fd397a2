// Stand-in for the map engine's MapController: the map view's engine controller; its handle refers to the
// view's viewport and redraw request (internal.ViewController), which renderers are created with.
package com.zenvozo.carrymap.sdk.map;

import com.zenvozo.carrymap.sdk.RCNativeObject;
import com.zenvozo.carrymap.sdk.geometry.GeoPoint;
import com.zenvozo.carrymap.sdk.internal.Handles;
import com.zenvozo.carrymap.sdk.internal.ViewController;

import java.util.function.BiConsumer;

public class MapController extends RCNativeObject {
    private final ViewController controller;
    private final BiConsumer<MapCamera, Boolean> mover;

    public MapController(ViewController controller) {
        this(controller, null);
    }

    /** mover: how the view takes a camera (with whether its listeners hear of it). */
    public MapController(ViewController controller, BiConsumer<MapCamera, Boolean> mover) {
        super(Handles.put(controller));
        this.controller = controller;
        this.mover = mover;
    }

    /** Centres the view on point at the planar scale and rotation. */
    public void moveTo(GeoPoint point, double scale, double rotation, boolean animated, boolean notify) {
        if (mover == null)
            return;
        MapCamera camera = new MapCamera(point, scale, MapCamera.ScaleType.PLANAR, rotation);
        mover.accept(animated ? camera.animate() : camera, notify);
    }

    /** The map view draws again. */
    public void invalidate() {
        controller.invalidate();
    }
}
