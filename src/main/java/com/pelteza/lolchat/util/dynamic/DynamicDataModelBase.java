/*
 * Runs one load at a time through a loader that returns a task, and tells registered listeners
 * when loading starts, finishes or the data changes. Subclasses keep results in onLoaded and clear
 * them in onReset. A generation counter ties each load to the state it began in; reset bumps it,
 * so a load still running at reset ends silently. Results and callbacks arrive on the UI thread.
 */
package com.pelteza.lolchat.util.dynamic;

import android.os.Handler;

import bolts.Continuation;
import bolts.Task;

import com.google.common.base.Function;
import com.pelteza.lolchat.util.async.TaskUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DynamicDataModelBase<Param, Data> {
    private static final Handler sharedHandler = new Handler();

    private final AtomicBoolean isLoading = new AtomicBoolean(false);
    private final Function<Param, Task<Data>> loader;
    private int contextId = 0;
    private final List<ILoadingStatusListener> listeners = new ArrayList<ILoadingStatusListener>();

    protected DynamicDataModelBase(Function<Param, Task<Data>> loader) {
        this.loader = loader;
    }

    /**
     * Returns false without starting anything while a load is running; otherwise it notifies
     * listeners, starts the loader and returns true. isLoading clears only after onLoaded and
     * notifyDataChanged, so listeners reacting to the data change still see a load in progress.
     */
    public boolean load(final Param param) {
        if (isLoading.compareAndSet(false, true)) {
            for (ILoadingStatusListener l : listeners) {
                l.onLoadingStarted();
            }
            final int theContextId = contextId;
            Task<Data> task = loader.apply(param);
            TaskUtils.continueInThread(task, Task.UI_THREAD_EXECUTOR, new Continuation<Data, Object>() {
                @Override
                public Object then(Task<Data> task) throws Exception {
                    // A load from before a reset stores nothing, notifies no one and leaves
                    // isLoading alone, because that flag may now belong to a newer load.
                    if (contextId == theContextId) {
                        if (!task.isFaulted() && !task.isCancelled()) {
                            onLoaded(param, task.getResult());
                            notifyDataChanged();
                            isLoading.set(false);
                            for (ILoadingStatusListener l : listeners) {
                                l.onLoadingFinished(null);
                            }
                        } else {
                            // A fault or a cancel ends the load, with the error if there is one.
                            isLoading.set(false);
                            for (ILoadingStatusListener l : listeners) {
                                l.onLoadingFinished(task.getError());
                            }
                        }
                    }
                    return null;
                }
            });
            return true;
        }
        return false;
    }

    protected abstract void onLoaded(Param param, Data data);

    public void registerListener(ILoadingStatusListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(ILoadingStatusListener listener) {
        listeners.remove(listener);
    }

    /**
     * Clearing isLoading lets a new load start at once, even while the old one is still running.
     */
    public void reset() {
        isLoading.set(false);
        contextId++;
        onReset();
        notifyDataChanged();
    }

    protected void onReset() {
    }

    public void notifyDataChanged() {
        for (ILoadingStatusListener l : listeners) {
            l.onDataChanged();
        }
    }

    public boolean getIsLoading() {
        return isLoading.get();
    }
}
