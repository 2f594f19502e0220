/*
 * Adapts a Retrofit callback to a Bolts task: success completes the task with the result, failure
 * faults it with the RetrofitError, and getTask exposes that task for chaining.
 */
package com.pelteza.lolchat.util;

import android.util.Log;

import bolts.Task;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TaskCallback<T> implements Callback<T> {
  private static final String TAG = TaskCallback.class.getSimpleName();

  private final Task<T>.TaskCompletionSource tcs = Task.create();

  @Override
  public void success(T t, Response response) {
    tcs.setResult(t);
    Log.e(TAG, "success: "+ t);
  }

  @Override
  public void failure(RetrofitError error) {
    tcs.setError(error);
    Log.e(TAG, "failure", error);
  }

  public Task<T> getTask() {
    return tcs.getTask();
  }
}
