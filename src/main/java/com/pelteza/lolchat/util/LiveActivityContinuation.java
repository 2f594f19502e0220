/*
 * Base continuation that runs the subclass's okThen only while the given activity is not
 * finishing; otherwise it skips the work and yields null to the next task.
 */
package com.pelteza.lolchat.util;

import android.app.Activity;

import bolts.Continuation;
import bolts.Task;

public abstract class LiveActivityContinuation<TTaskResult, TContinuationResult> implements Continuation<TTaskResult, TContinuationResult> {
  public LiveActivityContinuation(Activity activity) {
    this.activity = activity;
  }

  @Override
  public final TContinuationResult then(Task<TTaskResult> task) throws Exception {
    return activity.isFinishing() ? null : okThen(task);
  }

  protected abstract TContinuationResult okThen(Task<TTaskResult> task) throws Exception;

  private Activity activity;
}
