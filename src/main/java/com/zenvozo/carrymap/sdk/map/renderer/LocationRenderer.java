/*
 * Shows the device location through a native renderer, with a LocationEngine that is given this
 * renderer between them. setLocation hands a fix to the engine, and onDrawFrame runs the engine
 * once per frame. drawLocation pushes a position to native and records it, so getLocation returns
 * the last requested fix and getRenderedLocation the last one drawn.
 */
package com.zenvozo.carrymap.sdk.map.renderer;

import android.location.Location;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.landelin.elitemap.LocationEngine;
import com.zenvozo.carrymap.gps.FixType;
import com.zenvozo.carrymap.gps.LocationResult;
import com.zenvozo.carrymap.sdk.Native;
import com.zenvozo.carrymap.sdk.display.Symbol;
import com.zenvozo.carrymap.sdk.map.MapController;

public final class LocationRenderer extends MapRenderer {
    private LocationResult location;
    private LocationResult renderedLocation;
    private LocationEngine engine;
    private Symbol symbol;

    public LocationEngine getEngine() {
        return engine;
    }

    public void setCompassAngle(double angle) {
        engine.setCompassAngle(angle);
    }

    public LocationRenderer(@NonNull MapController mapController) {
        super(Native.LocationRendererCreate(mapController.getHandle()));
        // Draw order comes from the LOCATION priority.
        setPriority(Priority.LOCATION.value);
        engine = new LocationEngine();
        // The engine gets a back-reference to this renderer.
        engine.setLocationRenderer(this);

    }

    public LocationResult getLocation() {
        return location;
    }

    @Nullable
    public LocationResult getRenderedLocation() {
        return renderedLocation;
    }

    public void setLocation(@Nullable LocationResult location) {
        this.location = location;
        boolean withAnimation = false;
        // A null fix is kept as null in the field, but the engine receives a LAST_KNOWN
        // placeholder at 0,0 with altitude 0, with animation turned on.
        if (location == null) {
            withAnimation = true;
            final Location value = new Location("null");
            value.setLongitude(0);
            value.setLongitude(0);
            value.setAltitude(0);
            location = new LocationResult(value, FixType.LAST_KNOWN);
        }

        engine.setLocation(location, withAnimation);
    }

    /**
     * Passes the location to the native renderer and keeps it as the rendered location.
     */
    public void drawLocation(double latitude, double longitude, Double altitude, double bearing, double accuracy, FixType fixType) {
        // Calls after dispose are ignored, and renderedLocation keeps its old value.
        if (isDispose()) {
            return;
        }

        // Altitude and fix type are not sent to native; they exist only in renderedLocation.
        Native.LocationRendererSetLocation(getHandle(), latitude, longitude, bearing, accuracy);

        final Location value = new Location("LocationRenderer");
        value.setLatitude(latitude);
        value.setLongitude(longitude);
        // A null altitude leaves the Location with no altitude set.
        if (altitude != null) {
            value.setAltitude(altitude);
        }

        this.renderedLocation = new LocationResult(value, fixType);
    }

    @ColorInt
    public int getFillColor() {
        return Native.LocationRendererGetFillColor(this.getHandle());
    }

    public void setFillColor(@ColorInt int value) {
        Native.LocationRendererSetFillColor(this.getHandle(), value);
    }

    @ColorInt
    public int getOutlineColor() {
        return Native.LocationRendererGetOutlineColor(this.getHandle());
    }

    public void setOutlineColor(@ColorInt int value) {
        Native.LocationRendererSetOutlineColor(this.getHandle(), value);
    }

    public Symbol getSymbol() {
        // A zero handle means no marker symbol and gives null; otherwise each call wraps the
        // handle in a new Symbol.
        long handle = Native.LocationRendererGetMarkerSymbol(getHandle());
        if (handle != 0) {
            Symbol symbol = Symbol.create(handle);
            return symbol;
        }
        return null;
    }

    public void setSymbol(Symbol symbol) {
        // Compared with the last symbol set here, not the native one, so an equal symbol skips the
        // native call. A null symbol throws NullPointerException.
        if (symbol.equals(this.symbol)) {
            return;
        }

        this.symbol = symbol;
        Native.LocationRendererSetMarkerSymbol(getHandle(), symbol.getHandle());
    }

    public void onDrawFrame() {
        // The engine does its work one step per frame, only when this is called.
        engine.run();
    }

}
