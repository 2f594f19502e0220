/*
 * Logs the outcome of a Bolts task under one tag, prefixed with the name given at construction,
 * and returns null so it can end a continuation chain.
 */
package com.pelteza.lolchat.util;

import android.util.Log;

import bolts.Continuation;
import bolts.Task;

public class DumpContinuation<TR> implements Continuation<TR, Void> {
  public static final String TAG = "dump-continuation";

  private final String taskName;

  public DumpContinuation(String taskName) {
    this.taskName = taskName;
  }

  @Override
  public Void then(Task<TR> task) throws Exception {
    if (task.isCancelled()) {
      Log.i(TAG, taskName + " => canceled");
    } else if (task.isFaulted()) {
      Log.e(TAG, taskName + " => fault", task.getError());
    } else {
      Log.i(TAG, taskName + " => " + task.getResult());
    }
    return null;
  }
}
