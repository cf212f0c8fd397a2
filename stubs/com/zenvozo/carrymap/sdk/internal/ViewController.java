// Part of the map engine stand-in: the engine object behind a MapController handle: the map view's current
// viewport and its redraw request.
package com.zenvozo.carrymap.sdk.internal;

public final class ViewController {
    private final Runnable invalidate;
    private volatile Viewport viewport;

    public ViewController(Runnable invalidate) {
        this.invalidate = invalidate;
    }

    public Viewport viewport() {
        return viewport;
    }

    public void setViewport(Viewport viewport) {
        this.viewport = viewport;
    }

    public void invalidate() {
        invalidate.run();
    }
}
