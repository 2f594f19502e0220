/*
 * Wraps another BaseAdapter and appends a single loading row after its items whenever the
 * callbacks report more data; showing that row asks the callbacks to load. Every other position,
 * view type and id is forwarded to the wrapped adapter, and change notifications from it are
 * raised again on the wrapper.
 */
package com.pelteza.lolchat.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelteza.lolchat.R;

public class DynamicItemsAdapter extends BaseAdapter {
  public interface ILoaderCallbacks {
    boolean hasMore();
    void ensureLoading();
  }

  private final BaseAdapter actual;
  private final ILoaderCallbacks callbacks;
  private final Context context;

  public DynamicItemsAdapter(BaseAdapter actual, ILoaderCallbacks callbacks, Context context) {
    this.actual = actual;
    this.callbacks = callbacks;
    this.context = context;

    this.actual.registerDataSetObserver(new DataSetObserver() {
      @Override public void onChanged() {
        DynamicItemsAdapter.this.notifyDataSetChanged();
      }

      @Override public void onInvalidated() {
        DynamicItemsAdapter.this.notifyDataSetInvalidated();
      }
    });
  }

  @Override
  public int getCount() {
    int ret = actual.getCount();
    if (callbacks.hasMore()) {
      // For example, 20 wrapped items with hasMore true give 21 rows, and position 20 is the
      // loading row.
      ++ret;
    }
    return ret;
  }

  @Override
  public int getViewTypeCount() {
    // The loading row gets its own type, numbered actual.getViewTypeCount(), so list recycling
    // never hands it a wrapped item's view or the other way round.
    return actual.getViewTypeCount() + 1;
  }

  @Override
  public int getItemViewType(int position) {
    if (position >= actual.getCount()) {
      return actual.getViewTypeCount();
    } else {
      return actual.getItemViewType(position);
    }
  }

  @Override
  public Object getItem(int position) {
    return position >= actual.getCount() ? LOADING_PLACEHOLDER : actual.getItem(position);
  }

  @Override
  public long getItemId(int position) {
    // fixed id for the loading row
    return position >= actual.getCount() ? 2131558405L : actual.getItemId(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (position >= actual.getCount()) {
      // going to load more
      View loading = convertView != null ? convertView :
          LayoutInflater.from(context).inflate(R.layout.loading, null);
      // This runs every time the loading row is bound, so ensureLoading must tolerate repeated
      // calls while a load is running.
      if (callbacks.hasMore()) {
        callbacks.ensureLoading();
      }
      return loading;
    } else {
      return actual.getView(position, convertView, parent);
    }
  }

  static final Object LOADING_PLACEHOLDER = new Object();
}
