// Stand-in for the map engine's Callout: a small view the map view shows at a point (a location's
// description), made like a fragment: onCreateView, onViewCreated, onLoadStyle, onCalloutCreated; its
// arguments are the data given to the callout manager.
package com.zenvozo.carrymap.sdk.map.manager.callout;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class Callout {
    private CalloutManager calloutManager;
    private Context context;
    private View view;
    private Bundle arguments;

    /** Makes the callout's view in the container and lets the callout style and fill it. */
    void create(CalloutManager calloutManager, ViewGroup container, int styleResId, Bundle arguments) {
        this.calloutManager = calloutManager;
        this.context = container.getContext();
        this.arguments = arguments;
        view = onCreateView(LayoutInflater.from(context), container, null);
        onViewCreated(view, null);
        onLoadStyle(styleResId);
        onCalloutCreated(calloutManager, null);
    }

    void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    /** Applies the callout style (an InfoCallout style resource; 0: the theme's). */
    public void onLoadStyle(int resId) {
    }

    public void onCalloutCreated(CalloutManager calloutManager, Bundle savedInstanceState) {
    }

    /** Horizontal shift of the callout from its point, in pixels. */
    public int getOffsetX() {
        return 0;
    }

    public Context getContext() {
        return context;
    }

    public Resources getResources() {
        return context.getResources();
    }

    public Bundle getArguments() {
        return arguments;
    }

    public CalloutManager getCalloutManager() {
        return calloutManager;
    }

    public View getView() {
        return view;
    }

    public <T extends View> T findViewById(int id) {
        return view == null ? null : view.findViewById(id);
    }
}
