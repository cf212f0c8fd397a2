package com.zenvozo.ade.core.task;

import android.os.Handler;
import android.os.Looper;

import com.zenvozo.ade.core.dispose.DisposeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * <p>
 * 后台任务
 * </p>
 * onBackground runs on a worker thread; onPreExecute, onProgressUpdate, onFinished and
 * onPostExecute run on the main thread. The task is kept by the DisposeHelper while it runs, so
 * disposing the owner cancels it. A task runs once.
 *
 * @param <Params> 参数的类型
 * @param <Progress> 进度的类型
 * @param <Result> 结果的类型
 */
public abstract class Task<Params, Progress, Result> implements DisposeHelper.Disposable {

    /**
     * Told when a task starts and when it ends (finished or cancelled), on the main thread.
     */
    public interface Listener<Result> {
        void onTaskStart(Task<?, ?, Result> task);

        void onTaskEnd(Task<?, ?, Result> task, Result result);
    }

    private enum State { PENDING, RUNNING, FINISHED }

    // execute() runs tasks one after another, like a serial queue
    private static final Executor SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Task");
        thread.setDaemon(true);
        return thread;
    });

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private final DisposeHelper disposeHelper;
    private final List<Listener<Result>> listeners = new ArrayList<>();
    private volatile State state = State.PENDING;
    private volatile boolean cancelled;
    private Thread thread;

    public Task(DisposeHelper disposeHelper) {
        this.disposeHelper = disposeHelper;
    }

    /**
     * Cancels the task if there is one.
     */
    public static void cancel(Task<?, ?, ?> task) {
        if (task != null) {
            task.cancel(true);
        }
    }

    protected void onPreExecute() {
    }

    protected abstract Result onBackground(Params... params) throws InterruptedException;

    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * Runs only when the task was not cancelled.
     */
    protected void onFinished(Result result) {
    }

    /**
     * Runs last, whether the task finished or was cancelled.
     */
    protected void onPostExecute() {
    }

    /**
     * The background step; subclasses may wrap onBackground here (a cache, for example).
     */
    protected Result doInBackground(Params... params) throws InterruptedException {
        return onBackground(params);
    }

    @SafeVarargs
    public final Task<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(SERIAL_EXECUTOR, params);
    }

    @SafeVarargs
    public final Task<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
        if (state != State.PENDING) {
            throw new IllegalStateException("A task can be executed only once.");
        }
        state = State.RUNNING;
        disposeHelper.add(this);
        onPreExecute();
        for (Listener<Result> listener : new ArrayList<>(listeners)) {
            listener.onTaskStart(this);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (Task.this) {
                    thread = Thread.currentThread();
                }
                Result result = null;
                try {
                    if (!cancelled) {
                        result = doInBackground(params);
                    }
                } catch (InterruptedException e) {
                    cancelled = true;
                } catch (RuntimeException | Error e) {
                    cancelled = true;
                    throw e;
                } finally {
                    synchronized (Task.this) {
                        thread = null;
                        // the interrupt was meant for this task, not for the next one on the thread
                        Thread.interrupted();
                    }
                    final Result finalResult = result;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            finish(finalResult);
                        }
                    });
                }
            }
        });
        return this;
    }

    private void finish(Result result) {
        state = State.FINISHED;
        disposeHelper.remove(this);
        if (!cancelled) {
            onFinished(result);
        }
        onPostExecute();
        for (Listener<Result> listener : new ArrayList<>(listeners)) {
            listener.onTaskEnd(this, cancelled ? null : result);
        }
        listeners.clear();
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    onProgressUpdate(values);
                }
            }
        });
    }

    /**
     * A running task learns of it through isCancelled or, with mayInterruptIfRunning, an
     * interrupt; onFinished is then skipped. Returns false if the task had already ended or was
     * cancelled before.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        if (cancelled || state == State.FINISHED) {
            return false;
        }
        cancelled = true;
        if (mayInterruptIfRunning) {
            synchronized (this) {
                if (thread != null) {
                    thread.interrupt();
                }
            }
        }
        return true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isRunning() {
        return state == State.RUNNING;
    }

    public void addListener(Listener<Result> listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener<Result> listener) {
        listeners.remove(listener);
    }

    @Override
    public void dispose() {
        listeners.clear();
        cancel(true);
    }
}
