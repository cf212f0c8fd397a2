// Stand-in for the map engine's Marker: a graphics that shows a picture at a point.
package com.zenvozo.carrymap.sdk.map.manager.graphics;

import android.graphics.Bitmap;

import com.zenvozo.carrymap.sdk.display.PictureMarkerSymbol;
import com.zenvozo.carrymap.sdk.geometry.GeoPoint;

public class Marker extends Graphics {
    private static final long serialVersionUID = 1L;

    public Marker(int id, GeoPoint point, Bitmap bitmap) {
        super(id, point.toGeometry(), new PictureMarkerSymbol(bitmap));
    }
}
