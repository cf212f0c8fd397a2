/*
 * Wraps the AndroidX pager with a single flag that gates its touch handling; the flag starts
 * enabled.
 */
package com.zenvozo.ade.ui.view.pager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A view pager whose swiping between pages can be turned off (pages still change in code).
 */
public class ViewPager extends androidx.viewpager.widget.ViewPager {

    private boolean isEnableSwipe = true;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableSwipe(boolean enableSwipe) {
        isEnableSwipe = enableSwipe;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With swiping off, the pager never intercepts, so touches go to the children. With it on,
        // the base class decides.
        return isEnableSwipe && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when disabled means touches that reach the pager itself are ignored, so
        // no drag can start.
        return isEnableSwipe && super.onTouchEvent(event);
    }
}
