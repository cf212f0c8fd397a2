package com.zenvozo.ade.core.task.bindable;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Views that reflect a task: the shown ones (a progress bar) are visible only while it runs, the
 * hidden ones (the content) only while it does not.
 */
public class TaskViews {

    // the screen the views belong to
    private final View root;
    private final List<View> showViews = new ArrayList<>();
    private final List<View> hideViews = new ArrayList<>();

    public TaskViews(View root) {
        this.root = root;
    }

    public TaskViews setShow(View... views) {
        showViews.addAll(Arrays.asList(views));
        return this;
    }

    public TaskViews setHide(View... views) {
        hideViews.addAll(Arrays.asList(views));
        return this;
    }

    void setRunning(boolean running) {
        for (View view : showViews) {
            if (view != null) {
                view.setVisibility(running ? View.VISIBLE : View.GONE);
            }
        }
        for (View view : hideViews) {
            if (view != null) {
                view.setVisibility(running ? View.GONE : View.VISIBLE);
            }
        }
    }
}
