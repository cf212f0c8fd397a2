// Stand-in for the map engine's MapManager: a part of the map view with its own duties (location, track,
// graphics), its resources, and its share of the view's saved state.
package com.zenvozo.carrymap.sdk.map.manager;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.zenvozo.carrymap.sdk.view.map.MapView;

public abstract class MapManager {
    protected final MapView mapView;
    protected final Context context;

    protected MapManager(MapView mapView) {
        this.mapView = mapView;
        this.context = mapView.getContext();
    }

    protected int getColor(int id) {
        return ContextCompat.getColor(context, id);
    }

    /** A float resource; a dimension is given in millimeters (the unit of symbol sizes). */
    protected float getFloat(int id) {
        TypedValue value = new TypedValue();
        context.getResources().getValue(id, value, true);
        if (value.type != TypedValue.TYPE_DIMENSION)
            return value.getFloat();
        float px = value.getDimension(context.getResources().getDisplayMetrics());
        return px * 25.4f / context.getResources().getDisplayMetrics().xdpi;
    }

    protected int getDimensionPixelSize(int id) {
        return context.getResources().getDimensionPixelSize(id);
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }
}
