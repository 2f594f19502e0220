/*
 * Helpers around Bolts tasks: adapting Guava functions into continuations, running work on a
 * chosen executor, putting a cancel flag in front of a task's outcome, and turning dialogs into
 * tasks. Each dialog helper owns a completion source that the dialog's listeners settle. A user's
 * choice sets the result, and backing out cancels the task. pickOrCreateItemAsTask builds on
 * pickItemAsTask by adding a "create" row at the top of an adapter.
 */
package com.pelteza.lolchat.util.async;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import bolts.Continuation;
import bolts.Task;

import com.google.common.base.Function;
import com.google.common.base.Objects;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class TaskUtils {
    private static final String TAG = TaskUtils.class.getSimpleName();

    /**
     * The function sees only the result, so a faulted or cancelled predecessor passes it null
     * instead of the error.
     */
    public static <P, R> Continuation<P, R> asContinuation(final Function<P, R> function) {
        return new Continuation<P, R>() {
            @Override
            public R then(Task<P> task) throws Exception {
                return function.apply(task.getResult());
            }
        };
    }

    /**
     * Runs the callable on the UI thread and unwraps the task it returns, so the caller gets the
     * inner task's outcome. If the callable throws, onSuccessTask skips the unwrap and the
     * returned task carries that error.
     */
    public static <T> Task<T> createTaskInUIThread(Callable<Task<T>> callable) {
        return Task.call(callable, Task.UI_THREAD_EXECUTOR).onSuccessTask(new Continuation<Task<T>, Task<T>>() {
            @Override
            public Task<T> then(Task<Task<T>> objectTask) throws Exception {
                return objectTask.getResult();
            }
        });
    }

    /**
     * The continuation runs on the executor whatever the predecessor's outcome, so it must check
     * finishedTask for faults or cancellation itself. An exception it throws faults the returned
     * task.
     */
    public static <T, R> Task<R> continueInThread(
            final Task<T> task, final Executor executor, final Continuation<T, R> continuation) {
        return task.continueWithTask(new Continuation<T, Task<R>>() {
            @Override
            public Task<R> then(final Task<T> finishedTask) throws Exception {
                return Task.call(new Callable<R>() {
                    @Override
                    public R call() throws Exception {
                        return continuation.then(finishedTask);
                    }
                }, executor);
            }
        });
    }

    /**
     * Returns a separate task that copies the original's outcome once it finishes, except that a
     * set flag turns any outcome into cancellation. The flag is read only at completion, so
     * setting it earlier neither stops the work nor ends the returned task early.
     */
    public static <T> Task<T> cancelable(final Task<T> task, final AtomicBoolean cancelSignal) {
        final Task<T>.TaskCompletionSource completionSource = Task.<T>create();
        task.continueWith(new Continuation<T, Object>() {
            @Override
            public Object then(Task<T> t) throws Exception {
                if (task.isCancelled() || cancelSignal.get()) {
                    completionSource.setCancelled();
                } else if (task.isFaulted()) {
                    completionSource.setError(task.getError());
                } else {
                    completionSource.setResult(task.getResult());
                }
                return null;
            }
        });
        return completionSource.getTask();
    }

    /**
     * An unchecked cast wrapped as a function. A wrong target type fails only later, where the
     * value is used as ToType.
     */
    @SuppressWarnings("unchecked")
    public static <FromType, ToType> Function<FromType, ToType> caster() {
        return new Function<FromType, ToType>() {
            @Override
            public ToType apply(FromType fromType) {
                return (ToType) fromType;
            }
        };
    }

    /**
     * Choosing a row completes the task with that adapter item cast to klass; the cast throws
     * ClassCastException in the click listener if the item is another type. Both the cancel button
     * and cancelling the dialog cancel the task.
     */
    public static <T> Task<T> pickItemAsTask(final Context c, String title,
            final BaseAdapter adapter, final Class<? extends T> klass) {
        final Task<T>.TaskCompletionSource tcs = Task.create();
        AlertDialog.Builder ab = new AlertDialog.Builder(c);
        ab.setTitle(title);
        ab.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tcs.setCancelled();
            }
        });
        ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                tcs.setCancelled();
            }
        });
        ab.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tcs.setResult(klass.cast(adapter.getItem(which)));
            }
        });
        ab.show();
        return tcs.getTask();
    }

    public static <T> Task<T> pickOrCreateItemAsTask(final Context c, String title,
            final BaseAdapter adapter, final View createView,
            final Function<Void, ? extends Task<T>> creator, final Class<? extends T> klass) {
        // A private sentinel marks the extra first row, so it never equals a real adapter item.
        final Object placeholderAdd = new Object();
        // Shifts every wrapped position by one: row 0 is the create row and row n maps to the
        // wrapped adapter's n - 1. With 3 items the list shows 4 rows.
        BaseAdapter wrapperAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount() + 1;
            }

            @Override
            public Object getItem(int position) {
                return (position >= 1) ? adapter.getItem(position - 1) : placeholderAdd;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return (position >= 1) ? adapter.getView(
                        position - 1, convertView, parent) : createView;
            }

            // The create row gets its own view type, one past the wrapped adapter's types, so
            // recycling never passes createView to the wrapped adapter or the reverse. With 2
            // wrapped types, the create row is type 2.
            @Override
            public int getViewTypeCount() {
                return adapter.getViewTypeCount() + 1;
            }

            @Override
            public int getItemViewType(int position) {
                return (position == 0) ? adapter.getViewTypeCount() : adapter.getItemViewType(position - 1);
            }
        };

        final Task<Object> task = pickItemAsTask(c, title, wrapperAdapter, Object.class);
        return task.continueWithTask(new Continuation<Object, Task<T>>() {
            @Override
            public Task<T> then(Task<Object> it) throws Exception {
                Object res = it.getResult();
                return (res == null) ? Task.<T>cancelled() :
                        !Objects.equal(res, placeholderAdd) ? Task.forResult(klass.cast(res)) :
                                creator.apply(null);
            }
        });
    }

    /**
     * Uses the platform OK and Cancel strings as the button labels.
     */
    public static Task<Void> confirmWithDialog(Context context,
            CharSequence confirmTitle, CharSequence confirmMessage) {
        return confirmWithDialog(context,
                context.getString(android.R.string.ok), context.getString(android.R.string.cancel),
                confirmTitle, confirmMessage);
    }

    /**
     * The positive button completes the task with a null result, and the negative button cancels
     * it. The dismiss listener cancels only if nothing has settled the task yet. So back presses
     * and outside taps count as a no, while a button press, which also dismisses, keeps its
     * outcome.
     */
    public static Task<Void> confirmWithDialog(Context context,
            CharSequence positiveLabel, CharSequence negativeLabel,
            CharSequence confirmTitle, CharSequence confirmMessage) {
        final AlertDialog.Builder ab = new AlertDialog.Builder(context);
        ab.setMessage(confirmMessage);
        ab.setTitle(confirmTitle);
        final Task<Void>.TaskCompletionSource tcs = Task.create();
        ab.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tcs.setResult(null);
            }
        }).setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tcs.setCancelled();
            }
        });
        ab.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                tcs.trySetCancelled();
            }
        });
        return tcs.getTask();
    }
}
