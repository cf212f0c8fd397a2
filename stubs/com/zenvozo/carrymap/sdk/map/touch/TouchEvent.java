// Stand-in for the map engine's TouchEvent: a touch on the map view (its pointers, in device pixels of the
// map and as map points in the state the touch happened in).
package com.zenvozo.carrymap.sdk.map.touch;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.zenvozo.carrymap.sdk.geometry.GeoPoint;
import com.zenvozo.carrymap.sdk.map.MapState;

public class TouchEvent {
    private final Pointer[] pointers;

    public TouchEvent(MotionEvent event, float offsetY, MapState mapState) {
        pointers = new Pointer[event.getPointerCount()];
        for (int i = 0; i < pointers.length; i++)
            pointers[i] = new Pointer(event.getX(i), event.getY(i) - offsetY, mapState);
    }

    public int getPointerCount() {
        return pointers.length;
    }

    public Pointer getPointer(int index) {
        return pointers[index];
    }

    public static class Pointer {
        private final float x, y;
        private final MapState mapState;

        Pointer(float x, float y, MapState mapState) {
            this.x = x;
            this.y = y;
            this.mapState = mapState;
        }

        /** The touched point on the map, or null while the map isn't drawn. */
        public GeoPoint mapPoint() {
            return mapState == null ? null : mapState.deviceToMap(new PointF(x, y));
        }
    }
}
