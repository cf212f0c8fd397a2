// Stand-in for the map engine's CalloutManager: shows one callout of the chosen class in the map view, pinned
// to a map point (GEO: it follows the map) or to a screen point (SCREEN), above or below its pin.
package com.zenvozo.carrymap.sdk.map.manager.callout;

import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.zenvozo.carrymap.sdk.geometry.GeoPoint;
import com.zenvozo.carrymap.sdk.map.MapState;
import com.zenvozo.carrymap.sdk.map.manager.callout.info.InfoCallout;
import com.zenvozo.carrymap.sdk.view.map.MapView;

public class CalloutManager {
    public enum PinType {
        GEO,
        SCREEN
    }

    /** Where the callout's pointer points: UP, the callout is below its point; DOWN, above it. */
    public enum PinIndicatorDirection {
        UP,
        DOWN
    }

    private final MapView mapView;
    private final int styleResId;
    private Class<? extends Callout> calloutClass = InfoCallout.class;
    private PinType pinType = PinType.GEO;
    private PinIndicatorDirection pinIndicatorDirection = PinIndicatorDirection.DOWN;
    private Callout callout;
    private GeoPoint geoPoint;
    private PointF screenPoint;
    private boolean byTopRightCorner;
    private int offsetX, offsetY;

    public CalloutManager(MapView mapView, int styleResId) {
        this.mapView = mapView;
        this.styleResId = styleResId;
    }

    public Class<? extends Callout> getCalloutClass() {
        return calloutClass;
    }

    /** The class of the callouts shown from now on. */
    public void setCalloutClass(Class<? extends Callout> calloutClass) {
        this.calloutClass = calloutClass;
    }

    public PinType getPinType() {
        return pinType;
    }

    public void setPinType(PinType pinType) {
        this.pinType = pinType;
        place();
    }

    public PinIndicatorDirection getPinIndicatorDirection() {
        return pinIndicatorDirection;
    }

    public void setPinIndicatorDirection(PinIndicatorDirection pinIndicatorDirection) {
        this.pinIndicatorDirection = pinIndicatorDirection;
        place();
    }

    public Callout getCallout() {
        return callout;
    }

    public boolean isShowCallout() {
        return callout != null;
    }

    public float getCalloutWidth() {
        View view = callout == null ? null : callout.getView();
        return view == null ? 0 : view.getMeasuredWidth();
    }

    public float getCalloutHeight() {
        View view = callout == null ? null : callout.getView();
        return view == null ? 0 : view.getMeasuredHeight();
    }

    /** New data for the shown callout (its arguments). */
    public void setData(Bundle data) {
        if (callout != null)
            callout.setArguments(data);
    }

    /** Shows a callout with the data at the map point. */
    public void showCallout(GeoPoint point, Bundle data) {
        geoPoint = point;
        screenPoint = null;
        byTopRightCorner = false;
        offsetX = offsetY = 0;
        show(data);
    }

    /** Shows a callout with the data at the device point, shifted by the offsets. */
    public void showCallout(PointF point, int offsetX, int offsetY, Bundle data) {
        geoPoint = null;
        screenPoint = point;
        byTopRightCorner = false;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        show(data);
    }

    /** Moves the callout to the map point. */
    public void setToPoint(GeoPoint point) {
        geoPoint = point;
        screenPoint = null;
        byTopRightCorner = false;
        place();
    }

    /** Moves the callout so that its top right corner is at the device point. */
    public void pinByTopRightCorner(PointF point) {
        geoPoint = null;
        screenPoint = point;
        byTopRightCorner = true;
        place();
    }

    public void hideCallout() {
        if (callout == null)
            return;
        View view = callout.getView();
        if (view != null)
            mapView.removeView(view);
        callout = null;
    }

    private void show(Bundle data) {
        if (callout != null && callout.getClass() == calloutClass) {
            callout.setArguments(data);
            callout.onCalloutCreated(this, null);
        } else {
            hideCallout();
            try {
                callout = calloutClass.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            callout.create(this, mapView, styleResId, data);
            mapView.addView(callout.getView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
        }
        place();
    }

    /** Places the callout at its point again (the map view calls this when the map moves). */
    public void place() {
        View view = callout == null ? null : callout.getView();
        if (view == null)
            return;
        PointF at = screenPoint;
        if (geoPoint != null) {
            MapState state = mapView.getMapStateOrNull();
            if (state == null) {
                view.setVisibility(View.INVISIBLE);
                return;
            }
            at = state.mapToDevice(geoPoint);
            at.y += mapView.getChildAt(0).getY();
        }
        if (at == null)
            return;
        view.setVisibility(View.VISIBLE);
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        float w = view.getMeasuredWidth(), h = view.getMeasuredHeight();
        float x, y;
        if (byTopRightCorner) {
            x = at.x - w;
            y = at.y;
        } else {
            x = at.x - w / 2 + callout.getOffsetX() + offsetX;
            y = (pinIndicatorDirection == PinIndicatorDirection.UP ? at.y : at.y - h) + offsetY;
        }
        view.setX(x);
        view.setY(y);
    }
}
