// Stand-in for the map engine's LocationButton: a map button over the LocationManager's pan modes (a tap
// follows the location, a second tap also turns the map with the heading), with an image per mode and messages.
package com.zenvozo.carrymap.sdk.view.control;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.zenvozo.R;
import com.zenvozo.carrymap.gps.ErrorPresenter;
import com.zenvozo.carrymap.gps.FailedResult;
import com.zenvozo.carrymap.gps.FixType;
import com.zenvozo.carrymap.gps.provider.ILocationProvider;
import com.zenvozo.carrymap.sdk.map.manager.location.LocationManager;
import com.zenvozo.carrymap.sdk.map.renderer.LocationRenderer;

public class LocationButton extends ImageButton {
    private LocationManager locationManager;
    private Drawable normalDrawable;
    private Drawable trackingDrawable;
    private Drawable navigationDrawable;
    private String textGPSSettings;
    private String textOutsidePosition;
    private String textTracking;

    private final LocationManager.Listener listener = new LocationManager.Listener() {
        @Override
        public void onRendererCreated(@NonNull LocationRenderer renderer) {
        }

        @Override
        public void onOutsideLocation() {
            LocationManager manager = locationManager;
            if (manager == null || manager.getPanMode() == LocationManager.PanMode.NOTHING)
                return;
            manager.setPanMode(LocationManager.PanMode.NOTHING);
            toast(textOutsidePosition);
        }

        @Override
        public void onChangePanMode(@NonNull LocationManager.PanMode oldPanMode, @NonNull LocationManager.PanMode newPanMode) {
            applyImage();
        }
    };

    public LocationButton(Context context) {
        this(context, null);
    }

    public LocationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LocationButton);
        normalDrawable = a.getDrawable(R.styleable.LocationButton_android_src);
        trackingDrawable = a.getDrawable(R.styleable.LocationButton_trackingDrawable);
        navigationDrawable = a.getDrawable(R.styleable.LocationButton_navigationDrawable);
        textGPSSettings = a.getString(R.styleable.LocationButton_textGPSSettings);
        textOutsidePosition = a.getString(R.styleable.LocationButton_textOutsidePosition);
        a.recycle();
        setImageDrawable(null);
        applyImage();
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public void setLocationManager(LocationManager locationManager) {
        if (this.locationManager == locationManager)
            return;
        if (this.locationManager != null)
            this.locationManager.removeListener(listener);
        this.locationManager = locationManager;
        if (locationManager != null)
            locationManager.addListener(listener);
        applyImage();
    }

    public void setDrawables(Drawable normal, Drawable navigation, Drawable tracking) {
        normalDrawable = normal;
        navigationDrawable = navigation;
        trackingDrawable = tracking;
        applyImage();
    }

    public void setTexts(String tracking, String gpsSettings, String outsidePosition) {
        textTracking = tracking;
        textGPSSettings = gpsSettings;
        textOutsidePosition = outsidePosition;
    }

    /** Follows the location (or, when it already does, turns the map with the heading) and starts the provider. */
    @Override
    public boolean performClick() {
        LocationManager manager = locationManager;
        if (manager != null) {
            ILocationProvider provider = manager.getLocationProvider();
            if (provider == null) {
                toast(textGPSSettings);
            } else {
                boolean tracking = manager.getPanMode() == LocationManager.PanMode.TRACKING;
                manager.setPanMode(tracking ? LocationManager.PanMode.NAVIGATION : LocationManager.PanMode.TRACKING);
                if (!tracking)
                    toast(textTracking);
                provider.start(activity(), null, result -> {
                    if (result instanceof FailedResult) {
                        if (((FailedResult) result).getReason() == FailedResult.Reason.Timeout) {
                            new ErrorPresenter(getContext()).tryPresentError(result);
                        } else {
                            manager.setPanMode(LocationManager.PanMode.NOTHING);
                            toast(textGPSSettings);
                        }
                        return true;
                    }
                    return result.getFixType() != FixType.LAST_KNOWN;
                });
            }
        }
        return super.performClick();
    }

    private void applyImage() {
        LocationManager.PanMode mode = locationManager == null ? LocationManager.PanMode.NOTHING : locationManager.getPanMode();
        Drawable image = normalDrawable;
        if (mode == LocationManager.PanMode.TRACKING && trackingDrawable != null)
            image = trackingDrawable;
        else if (mode == LocationManager.PanMode.NAVIGATION && navigationDrawable != null)
            image = navigationDrawable;
        setBackground(image);
    }

    private Activity activity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity)
                return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private void toast(String text) {
        if (text != null && !text.isEmpty())
            Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
    }
}
