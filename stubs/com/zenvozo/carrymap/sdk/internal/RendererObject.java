// Part of the map engine stand-in: the engine object behind a renderer handle (MapRenderer and its kinds):
// visibility, priority and drawing; the map view draws it through its controller (ViewController).
package com.zenvozo.carrymap.sdk.internal;

import android.graphics.Canvas;

public class RendererObject implements Typed {
    public static final int TYPE = 50001;

    public final ViewController controller;
    public volatile Painter painter;
    public volatile boolean visible = true;
    public volatile int priority;

    public RendererObject(ViewController controller, Painter painter) {
        this.controller = controller;
        this.painter = painter;
    }

    public void draw(Canvas canvas, Viewport viewport, Cancel cancel) {
        Painter p = painter;
        if (visible && p != null)
            p.paint(canvas, viewport, cancel);
    }

    /** Asks the map view to draw again. */
    public void refresh() {
        if (controller != null)
            controller.invalidate();
    }

    @Override
    public int typeId() {
        return TYPE;
    }
}
