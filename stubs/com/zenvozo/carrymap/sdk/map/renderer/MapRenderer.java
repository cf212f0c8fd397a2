// Stand-in for the map engine's MapRenderer: something the map view draws (a layer's content, the location,
// graphics) with its visibility and priority; its handle refers to the engine object (internal.RendererObject).
package com.zenvozo.carrymap.sdk.map.renderer;

import android.graphics.Canvas;

import com.zenvozo.carrymap.sdk.RCNativeObject;
import com.zenvozo.carrymap.sdk.internal.Cancel;
import com.zenvozo.carrymap.sdk.internal.Handles;
import com.zenvozo.carrymap.sdk.internal.RendererObject;
import com.zenvozo.carrymap.sdk.internal.Viewport;

public abstract class MapRenderer extends RCNativeObject {
    /** Drawing order of the renderers over the layers: a greater value is drawn later, on top. */
    public enum Priority {
        GRAPHICS(1000),
        TRACK(2000),
        LOCATION(3000);

        public final int value;

        Priority(int value) {
            this.value = value;
        }
    }

    /** How an image renderer shows a new image over the old one. */
    public enum FadeoutModel {
        NONE,
        FADE
    }

    protected MapRenderer(long handle) {
        super(handle);
    }

    private RendererObject object() {
        return Handles.get(getHandle(), RendererObject.class);
    }

    public boolean isVisible() {
        RendererObject object = object();
        return object != null && object.visible;
    }

    public void setVisible(boolean visible) {
        RendererObject object = object();
        if (object != null && object.visible != visible) {
            object.visible = visible;
            object.refresh();
        }
    }

    public int getPriority() {
        RendererObject object = object();
        return object == null ? 0 : object.priority;
    }

    public void setPriority(int priority) {
        RendererObject object = object();
        if (object != null)
            object.priority = priority;
    }

    /** The map view draws this renderer again. */
    public void invalidate() {
        RendererObject object = object();
        if (object != null)
            object.refresh();
    }

    /** Called by the map view before each frame it draws (an animated renderer takes its next step). */
    public void onDrawFrame() {
    }

    /** Draws onto the map view's canvas in its viewport (the map view calls this). */
    public void draw(Canvas canvas, Viewport viewport, Cancel cancel) {
        RendererObject object = object();
        if (object != null && !isDispose())
            object.draw(canvas, viewport, cancel);
    }
}
