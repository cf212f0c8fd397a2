// Stand-in for SlidingUpPanelLayout in the fork the code was written for (3.4.0 lacks BEFOREHIDDEN and
// the state callbacks): a main child and a panel child that slides up over it from the bottom.
package com.sothree.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The first child fills the layout; the second is the panel. Collapsed, panelHeight pixels of the
 * panel show at the bottom; expanded, the whole panel shows; anchored, anchorPoint (0..1) of the
 * way between the two. The panel can be dragged; on release it settles in the nearest state.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState {
        EXPANDED,
        COLLAPSED,
        ANCHORED,
        HIDDEN,
        DRAGGING,
        BEFOREHIDDEN
    }

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);

        void onPanelHidden(View panel);

        void onPanelBeforeHidden(View panel);
    }

    public static class SimplePanelSlideListener implements PanelSlideListener {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelCollapsed(View panel) {
        }

        @Override
        public void onPanelExpanded(View panel) {
        }

        @Override
        public void onPanelAnchored(View panel) {
        }

        @Override
        public void onPanelHidden(View panel) {
        }

        @Override
        public void onPanelBeforeHidden(View panel) {
        }
    }

    private static final int DEFAULT_PANEL_HEIGHT_DP = 68;

    private final List<PanelSlideListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private final int minFlingVelocity;
    private PanelState panelState = PanelState.COLLAPSED;
    private float slideOffset = 0f;
    private float anchorPoint = 1f;
    private int panelHeight;
    private boolean touchEnabled = true;
    private boolean hideWithFling = false;
    private View dragView;
    private View scrollableView;
    private boolean canDrag;

    private boolean dragging;
    private float downY;
    private float dragStartOffset;
    private VelocityTracker velocityTracker;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        panelHeight = (int) (DEFAULT_PANEL_HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public PanelState getPanelState() {
        return panelState;
    }

    /**
     * Moves the panel to the state at once and tells the listeners. HIDDEN passes through
     * BEFOREHIDDEN first; DRAGGING is only entered by touch.
     */
    public void setPanelState(PanelState state) {
        if (state == null || state == PanelState.DRAGGING || state == panelState) return;
        if (state == PanelState.HIDDEN || state == PanelState.BEFOREHIDDEN) {
            if (panelState != PanelState.BEFOREHIDDEN) applyState(PanelState.BEFOREHIDDEN, 0f);
            if (state == PanelState.HIDDEN) applyState(PanelState.HIDDEN, 0f);
            return;
        }
        float offset = state == PanelState.EXPANDED ? 1f : state == PanelState.ANCHORED ? anchorPoint : 0f;
        if (offset != slideOffset || isHidden()) {
            slideOffset = offset;
            dispatchSlide();
        }
        applyState(state, offset);
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removePanelSlideListener(PanelSlideListener listener) {
        listeners.remove(listener);
    }

    public int getPanelHeight() {
        return panelHeight;
    }

    public void setPanelHeight(int panelHeight) {
        this.panelHeight = panelHeight;
        requestLayout();
    }

    public float getAnchorPoint() {
        return anchorPoint;
    }

    public void setAnchorPoint(float anchorPoint) {
        this.anchorPoint = anchorPoint;
        if (panelState == PanelState.ANCHORED) {
            slideOffset = anchorPoint;
            placePanel();
        }
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    /**
     * With this on, a downward fling from the collapsed panel hides it.
     */
    public void setHideWithFling(boolean hideWithFling) {
        this.hideWithFling = hideWithFling;
    }

    /**
     * Only a touch that starts on this view drags the panel; null lets the whole panel drag it.
     */
    public void setDragView(View dragView) {
        this.dragView = dragView;
    }

    /**
     * While this view can scroll up, a downward drag of the expanded panel scrolls the view.
     */
    public void setScrollableView(View scrollableView) {
        this.scrollableView = scrollableView;
    }

    private boolean isOnDragView(MotionEvent event) {
        if (dragView == null) return true;
        int[] view = new int[2];
        int[] layout = new int[2];
        dragView.getLocationInWindow(view);
        getLocationInWindow(layout);
        float x = event.getX() + layout[0];
        float y = event.getY() + layout[1];
        return x >= view[0] && x < view[0] + dragView.getWidth() && y >= view[1] && y < view[1] + dragView.getHeight();
    }

    private boolean isScrollingContent(MotionEvent event) {
        return scrollableView != null && panelState == PanelState.EXPANDED && event.getY() > downY
                && scrollableView.canScrollVertically(-1);
    }

    /**
     * The panel's top in this layout's coordinates at the given slide offset (0 collapsed,
     * 1 expanded).
     */
    public int computePanelTopPosition(float slideOffset) {
        return getMeasuredHeight() - getPaddingBottom() - panelHeight - (int) (slideOffset * getSlideRange());
    }

    private int getSlideRange() {
        View panel = getPanel();
        return panel == null ? 0 : Math.max(panel.getMeasuredHeight() - panelHeight, 0);
    }

    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private boolean isHidden() {
        return panelState == PanelState.HIDDEN || panelState == PanelState.BEFOREHIDDEN;
    }

    private void applyState(PanelState state, float offset) {
        panelState = state;
        slideOffset = offset;
        placePanel();
        View panel = getPanel();
        for (PanelSlideListener listener : new ArrayList<>(listeners)) {
            switch (state) {
                case EXPANDED: listener.onPanelExpanded(panel); break;
                case COLLAPSED: listener.onPanelCollapsed(panel); break;
                case ANCHORED: listener.onPanelAnchored(panel); break;
                case BEFOREHIDDEN: listener.onPanelBeforeHidden(panel); break;
                case HIDDEN: listener.onPanelHidden(panel); break;
                default: break;
            }
        }
    }

    private int panelTop() {
        return isHidden() ? getMeasuredHeight() : computePanelTopPosition(slideOffset);
    }

    /**
     * Moves the laid-out panel to where the state and offset put it.
     */
    private void placePanel() {
        View panel = getPanel();
        if (panel != null && panel.getVisibility() != GONE) {
            panel.offsetTopAndBottom(panelTop() - panel.getTop());
        }
    }

    private void dispatchSlide() {
        View panel = getPanel();
        for (PanelSlideListener listener : new ArrayList<>(listeners)) {
            listener.onPanelSlide(panel, slideOffset);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int childHeightSpec;
            LayoutParams params = child.getLayoutParams();
            if (i == 0 || params.height == LayoutParams.MATCH_PARENT) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY);
            } else if (params.height == LayoutParams.WRAP_CONTENT) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.AT_MOST);
            } else {
                childHeightSpec = MeasureSpec.makeMeasureSpec(Math.min(params.height, innerHeight), MeasureSpec.EXACTLY);
            }
            child.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY), childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int top = i == 0 ? getPaddingTop() : panelTop();
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!touchEnabled || isHidden() || getPanel() == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragging = false;
                canDrag = isOnDragView(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && canDrag && downY >= getPanel().getTop() && Math.abs(event.getY() - downY) > touchSlop
                        && !isScrollingContent(event)) {
                    startDrag(event);
                }
                return dragging;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || getPanel() == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                canDrag = isOnDragView(event);
                return canDrag && !isHidden() && downY >= getPanel().getTop();
            case MotionEvent.ACTION_MOVE:
                if (!dragging) startDrag(event);
                velocityTracker.addMovement(event);
                int range = getSlideRange();
                if (range > 0) {
                    float offset = dragStartOffset + (downY - event.getY()) / range;
                    slideOffset = Math.max(0f, Math.min(1f, offset));
                    placePanel();
                    dispatchSlide();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) endDrag(event);
                return true;
            default:
                return dragging;
        }
    }

    private void startDrag(MotionEvent event) {
        dragging = true;
        downY = event.getY();
        dragStartOffset = slideOffset;
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        panelState = PanelState.DRAGGING;
    }

    /**
     * A fling goes on to the next state in its direction; a slow release settles in the nearest
     * state.
     */
    private void endDrag(MotionEvent event) {
        dragging = false;
        velocityTracker.addMovement(event);
        velocityTracker.computeCurrentVelocity(1000);
        float velocity = velocityTracker.getYVelocity();
        velocityTracker.recycle();
        velocityTracker = null;
        PanelState target;
        boolean hasAnchor = anchorPoint > 0f && anchorPoint < 1f;
        if (velocity < -minFlingVelocity) {
            target = hasAnchor && slideOffset < anchorPoint ? PanelState.ANCHORED : PanelState.EXPANDED;
        } else if (velocity > minFlingVelocity) {
            if (hideWithFling && dragStartOffset == 0f) target = PanelState.HIDDEN;
            else target = hasAnchor && slideOffset > anchorPoint ? PanelState.ANCHORED : PanelState.COLLAPSED;
        } else if (hasAnchor) {
            target = slideOffset < anchorPoint / 2 ? PanelState.COLLAPSED
                    : slideOffset < (1f + anchorPoint) / 2 ? PanelState.ANCHORED : PanelState.EXPANDED;
        } else {
            target = slideOffset < 0.5f ? PanelState.COLLAPSED : PanelState.EXPANDED;
        }
        setPanelState(target);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
}
