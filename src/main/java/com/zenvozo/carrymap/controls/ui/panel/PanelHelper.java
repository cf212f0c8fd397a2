package com.zenvozo.carrymap.controls.ui.panel;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zenvozo.ade.ui.screen.Fragment;

/**
 * Drives the sliding panel of a screen: shows a fragment in it, moves it between its states and
 * locks it. A locked panel can't be dragged and so can't grow past its collapsed height.
 */
public abstract class PanelHelper {

    private boolean locked;
    private boolean hideWithFling;

    public abstract SlidingUpPanelLayout getPanelLayout();

    /** Where the panel's fragment goes. */
    protected abstract FragmentManager getFragmentManager();

    protected abstract int getContentId();

    public void onFindViews() {
    }

    public void onSetListeners() {
    }

    public SlidingUpPanelLayout.PanelState getPanelState() {
        return getPanelLayout().getPanelState();
    }

    public void setPanelState(SlidingUpPanelLayout.PanelState state) {
        getPanelLayout().setPanelState(state);
    }

    /** Shows the fragment in the collapsed panel. */
    public void show(Fragment<?> fragment) {
        show(fragment, SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /**
     * Puts the fragment into the panel (null keeps the current one) and moves the panel to state. The fragment's
     * view exists on return, so the caller can fill it (the map screen hands identify results over right after).
     */
    public void show(Fragment<?> fragment, SlidingUpPanelLayout.PanelState state) {
        if (fragment != null) {
            getFragmentManager().beginTransaction().replace(getContentId(), fragment).commitNow();
        }
        setPanelState(state);
    }

    public void expand() {
        setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    public void collapse() {
        setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    public void hide() {
        setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
    }

    public void lockPanel() {
        locked = true;
        getPanelLayout().setTouchEnabled(false);
    }

    public void unlockPanel() {
        locked = false;
        getPanelLayout().setTouchEnabled(true);
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean getHideWithFling() {
        return hideWithFling;
    }

    /** With this on, flinging the collapsed panel down hides it. */
    public void setHideWithFling(boolean hideWithFling) {
        this.hideWithFling = hideWithFling;
        getPanelLayout().setHideWithFling(hideWithFling);
    }

    public float getAnchorPoint() {
        return getPanelLayout().getAnchorPoint();
    }

    public void setAnchorPoint(float anchorPoint) {
        getPanelLayout().setAnchorPoint(anchorPoint);
    }

    /** The height the panel can reach: the collapsed height while locked, else the whole panel. */
    public int getMaxHeight() {
        SlidingUpPanelLayout layout = getPanelLayout();
        if (locked) {
            return layout.getPanelHeight();
        }
        View panel = layout.getChildCount() > 1 ? layout.getChildAt(1) : null;
        return panel != null ? panel.getMeasuredHeight() : layout.getMeasuredHeight();
    }

    public void addSlideListener(SlidingUpPanelLayout.PanelSlideListener listener) {
        getPanelLayout().addPanelSlideListener(listener);
    }

    public void removeSlideListener(SlidingUpPanelLayout.PanelSlideListener listener) {
        getPanelLayout().removePanelSlideListener(listener);
    }

    /** Only touches on this view drag the panel. */
    public void setDragView(View dragView) {
        getPanelLayout().setDragView(dragView);
    }

    /** While this view can scroll up, a downward drag of the expanded panel scrolls it instead. */
    public void setScrollableView(View scrollableView) {
        getPanelLayout().setScrollableView(scrollableView);
    }
}
