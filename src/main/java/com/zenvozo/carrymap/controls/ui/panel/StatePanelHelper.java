package com.zenvozo.carrymap.controls.ui.panel;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * The panel helper of an activity: the sliding layout and the panel's fragment container are
 * found by id once the activity's views exist (onFindViews), and the panel starts hidden.
 */
public class StatePanelHelper extends PanelHelper {

    private final FragmentActivity activity;
    private final int panelLayoutId;
    private final int contentId;
    private SlidingUpPanelLayout panelLayout;
    private int customDefaultPanelSize;

    public StatePanelHelper(FragmentActivity activity, int panelLayoutId, int contentId) {
        this.activity = activity;
        this.panelLayoutId = panelLayoutId;
        this.contentId = contentId;
    }

    /** The collapsed panel height set when the views are found; 0 keeps the layout's own. */
    public int getCustomDefaultPanelSize() {
        return customDefaultPanelSize;
    }

    public void setCustomDefaultPanelSize(int customDefaultPanelSize) {
        this.customDefaultPanelSize = customDefaultPanelSize;
    }

    @Override
    public void onFindViews() {
        panelLayout = activity.findViewById(panelLayoutId);
        if (customDefaultPanelSize > 0) {
            panelLayout.setPanelHeight(customDefaultPanelSize);
        }
        panelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
    }

    @Override
    public SlidingUpPanelLayout getPanelLayout() {
        return panelLayout;
    }

    @Override
    protected FragmentManager getFragmentManager() {
        return activity.getSupportFragmentManager();
    }

    @Override
    protected int getContentId() {
        return contentId;
    }
}
