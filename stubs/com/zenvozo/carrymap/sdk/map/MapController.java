// Stand-in for the map engine's MapController: the map view's engine controller; its handle refers to the
// view's viewport and redraw request (internal.ViewController), which renderers are created with.
package com.zenvozo.carrymap.sdk.map;

import com.zenvozo.carrymap.sdk.RCNativeObject;
import com.zenvozo.carrymap.sdk.internal.Handles;
import com.zenvozo.carrymap.sdk.internal.ViewController;

public class MapController extends RCNativeObject {
    private final ViewController controller;

    public MapController(ViewController controller) {
        super(Handles.put(controller));
        this.controller = controller;
    }

    /** The map view draws again. */
    public void invalidate() {
        controller.invalidate();
    }
}
