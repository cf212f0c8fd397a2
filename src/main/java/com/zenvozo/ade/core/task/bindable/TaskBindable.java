/*
 * Keeps one task and the currently bound views, and marks the views as running or not whenever
 * either one changes. Because it listens to the task's start and end as well as to binds, views
 * bound after the task started still show its state. After onUnbind the task keeps running, but no
 * view is touched.
 */
package com.zenvozo.ade.core.task.bindable;

import com.zenvozo.ade.core.bind.bindable.IBindable;
import com.zenvozo.ade.core.task.Task;

/**
 * Shows the state of the last bound task on the bound views, also on views bound after the task
 * started.
 */
public class TaskBindable implements IBindable<TaskViews>, Task.Listener<Object> {

    private TaskViews views;
    private Task<?, ?, ?> task;

    @Override
    public void onBind(TaskViews views) {
        this.views = views;
        invalidate();
    }

    @Override
    public void onUnbind() {
        views = null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Task<?, ?, ?>> T bindTask(T task) {
        // Stops listening to the previous task so its end no longer changes the views shown for
        // the new one.
        if (this.task != null) {
            ((Task<?, ?, Object>) this.task).removeListener(this);
        }
        this.task = task;
        ((Task<?, ?, Object>) task).addListener(this);
        invalidate();
        return task;
    }

    @Override
    public void onTaskStart(Task<?, ?, Object> task) {
        invalidate();
    }

    @Override
    public void onTaskEnd(Task<?, ?, Object> task, Object result) {
        invalidate();
    }

    private void invalidate() {
        if (views != null) {
            // A task that has not started or has already finished shows as not running, as does no
            // task at all.
            views.setRunning(task != null && task.isRunning());
        }
    }
}
