// Stand-in for the map engine's LocationButton: the map's location button. Each click moves its location
// manager's pan mode on (no following -> following the location -> navigation, rotating the map -> following),
// starting the location provider; its icon shows the mode (src, trackingDrawable, navigationDrawable), and it
// says so when the location lies outside the map (textOutsidePosition) or no provider is on (textGPSSettings).
package com.zenvozo.carrymap.sdk.view.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.zenvozo.carrymap.gps.provider.ILocationProvider;
import com.zenvozo.carrymap.sdk.R;
import com.zenvozo.carrymap.sdk.map.manager.location.LocationManager;
import com.zenvozo.carrymap.sdk.map.renderer.LocationRenderer;

public class LocationButton extends ImageButton {
    private Drawable positionDrawable;
    private Drawable trackingDrawable;
    private Drawable navigationDrawable;
    private String textGPSSettings;
    private String textOutsidePosition;
    private String textTracking;
    private LocationManager locationManager;

    private final LocationManager.Listener listener = new LocationManager.Listener() {
        @Override
        public void onRendererCreated(@NonNull LocationRenderer renderer) {
        }

        @Override
        public void onOutsideLocation() {
            if (textOutsidePosition != null)
                Toast.makeText(getContext(), textOutsidePosition, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onChangePanMode(@NonNull LocationManager.PanMode oldPanMode, @NonNull LocationManager.PanMode newPanMode) {
            update();
        }
    };

    public LocationButton(Context context) {
        this(context, null);
    }

    public LocationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LocationButton);
        positionDrawable = a.getDrawable(R.styleable.LocationButton_android_src);
        Drawable tracking = a.getDrawable(R.styleable.LocationButton_trackingDrawable);
        Drawable navigation = a.getDrawable(R.styleable.LocationButton_navigationDrawable);
        trackingDrawable = tracking != null ? tracking : positionDrawable;
        navigationDrawable = navigation != null ? navigation : trackingDrawable;
        textGPSSettings = a.getString(R.styleable.LocationButton_textGPSSettings);
        textOutsidePosition = a.getString(R.styleable.LocationButton_textOutsidePosition);
        a.recycle();
        setOnClickListener(v -> next());
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public void setLocationManager(LocationManager locationManager) {
        if (this.locationManager != null)
            this.locationManager.removeListener(listener);
        this.locationManager = locationManager;
        if (locationManager != null)
            locationManager.addListener(listener);
        update();
    }

    /** Icons set in code (a control's UI data) instead of from attributes; a missing one falls back as there. */
    public void setDrawables(Drawable position, Drawable navigation, Drawable tracking) {
        positionDrawable = position;
        trackingDrawable = tracking != null ? tracking : position;
        navigationDrawable = navigation != null ? navigation : trackingDrawable;
        update();
    }

    /** Messages set in code: on starting to follow, when no provider is on, when the location is outside. */
    public void setTexts(String tracking, String gpsSettings, String outsidePosition) {
        textTracking = tracking;
        textGPSSettings = gpsSettings;
        textOutsidePosition = outsidePosition;
    }

    private void next() {
        LocationManager manager = locationManager;
        if (manager == null)
            return;
        ILocationProvider provider = manager.getLocationProvider();
        if (provider == null || !provider.isAvailableProviders()) {
            if (textGPSSettings != null)
                Toast.makeText(getContext(), textGPSSettings, Toast.LENGTH_LONG).show();
            return;
        }
        if (!provider.isTracked())
            provider.startTrack();
        switch (manager.getPanMode()) {
            case TRACKING:
                manager.setPanMode(LocationManager.PanMode.NAVIGATION);
                break;
            default:
                manager.setPanMode(LocationManager.PanMode.TRACKING);
                if (textTracking != null)
                    Toast.makeText(getContext(), textTracking, Toast.LENGTH_SHORT).show();
        }
    }

    private void update() {
        LocationManager.PanMode mode = locationManager == null ? LocationManager.PanMode.NOTHING : locationManager.getPanMode();
        setImageDrawable(mode == LocationManager.PanMode.NAVIGATION ? navigationDrawable
                : mode == LocationManager.PanMode.TRACKING ? trackingDrawable : positionDrawable);
    }
}
