// Stand-in for the map engine's DebugLocationRenderer: shows the raw location fix (before the location engine
// smooths it) with its own marker symbol, for the location debug mode.
package com.zenvozo.carrymap.sdk.map.renderer;

import android.location.Location;

import com.zenvozo.carrymap.sdk.display.Symbol;
import com.zenvozo.carrymap.sdk.internal.Handles;
import com.zenvozo.carrymap.sdk.internal.LocationObject;
import com.zenvozo.carrymap.sdk.internal.ViewController;
import com.zenvozo.carrymap.sdk.map.MapController;

public class DebugLocationRenderer extends MapRenderer {
    public DebugLocationRenderer(MapController mapController) {
        super(Handles.put(new LocationObject(Handles.get(mapController.getHandle(), ViewController.class))));
        object().fillColor = 0;
        object().outlineColor = 0x800000FF;
    }

    private LocationObject object() {
        return Handles.get(getHandle(), LocationObject.class);
    }

    public void setSymbol(Symbol symbol) {
        object().setSymbol(symbol == null ? 0 : symbol.getHandle());
        invalidate();
    }

    /** The fix to show; null shows none. */
    public void setLocation(Location location) {
        LocationObject object = object();
        object.latitude = location == null ? Double.NaN : location.getLatitude();
        object.longitude = location == null ? Double.NaN : location.getLongitude();
        object.bearing = location == null || !location.hasBearing() ? 0 : -location.getBearing();
        object.accuracy = 0;
        invalidate();
    }
}
