/*
 * Adapts a caller-owned list for display, with an optional text filter and the view-holder
 * pattern. The items view forwards to the filtered list when one is set and otherwise to the
 * original list, so getCount, getItem and getItemId follow the current view. Mutators change only
 * the original list and then notify. The filter builds a new list of matching items from a
 * snapshot off the UI thread and publishes it, or clears it for an empty constraint. Subclasses
 * supply ids, matching, view creation and binding.
 */
package com.pelteza.lolchat.util;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.common.collect.ForwardingList;

import java.util.ArrayList;
import java.util.List;

/**
 * Note: if keyword is empty, filter is cancelled.
 */
public abstract class BetterBaseAdapter<T, VH> extends BaseAdapter implements Filterable {

    private List<T> originalItems;
    
    private List<T> filteredItems;

    private BetterBaseAdapter<T, VH>.MyFilter myFilter;

    /**
     * The delegate is chosen again on every call, so swapping filteredItems needs no rebuild of
     * this wrapper.
     */
    private List<T> items = new ForwardingList<T>() {
        @Override
        protected List<T> delegate() {
            return filteredItems != null ? filteredItems : originalItems;
        }
    };

    /**
     * Turns the string from getId into the long row id that getItemId reports.
     */
    private IDProvider<String> idProvider = new IDProvider<String>();    


    protected BetterBaseAdapter(List<T> originalItems) {
        this.originalItems = originalItems;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return !isValidPosition(position) ? null : items.get(position);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions report -1.
        long id = -1;
        if (isValidPosition(position)) {
            final T item = getItem(position);
            final String itemId = getId(item);
            id = idProvider.getId(itemId);
        }

        return id;
    }

    private boolean isValidPosition(int position) {
        return position >= 0 && position < getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final T item = getItem(position);

        // A recycled view keeps the holder built when it was first created, so fillView must
        // rebind every field for the new item.
        if (convertView == null) {
            convertView = createView(parent, item);
            convertView.setTag(createViewHolder(convertView, item));
        }

        @SuppressWarnings("unchecked")
        final VH viewHolder = (VH) convertView.getTag();
        fillView(viewHolder, item);

        return convertView;
    }


    /**
     * index refers to the original list, not the visible filtered position. While a filter is
     * active, filteredItems is a separate list and still shows the removed item until filtering
     * runs again.
     */
    public T remove(int index) {
        T removed = originalItems.remove(index);
        notifyDataSetChanged();
        return removed;
    }
    
    /**
     * Indices must be in descending order. For [5, 2], removing 5 first leaves index 2 pointing at
     * the same item, whereas for [2, 5] the second removal would take the item originally at index
     * 6.
     */
    public List<T> remove(final List<  Integer > reversedIndices) {
        List<T> removed =  new ArrayList<T>() ;
        
        for (Integer index : reversedIndices) {
            removed.add(originalItems.get(index));
            // The int cast selects List.remove(int) rather than remove(Object), which would look
            // for an equal Integer element.
            originalItems.remove((int)index);
        }
        
        notifyDataSetChanged();
        return removed;
    }    

    public void add(T data) {
        originalItems.add(data);
        notifyDataSetChanged();
    }
    
    public void set(int index, T data) {

        // -1 means no existing slot, so the item is appended instead.
        if (index == -1) {
            add(data);
        } else {
            originalItems.set(index, data);
            notifyDataSetChanged();
        }
    }



    @Override
    public Filter getFilter() {
        if (myFilter == null) {
            myFilter = new BetterBaseAdapter<T, VH>.MyFilter();
        }
        return myFilter;
    }



    private class MyFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            if (TextUtils.isEmpty(constraint)) {
                // reset
                results.values = null;
                // -1 marks a reset; a filtered result keeps FilterResults' default count of 0,
                // which publishResults treats as a real, possibly empty, list.
                results.count = -1;
            } else {

                // Copies the list because performFiltering runs on Filter's worker thread while
                // the UI thread may change the original.
                List<T> originalItems = new ArrayList<T>(BetterBaseAdapter.this.originalItems);  
                List<T> newItems = new ArrayList<T>();

                for (T item : originalItems) {
                    if (matches(item, constraint)) {
                        newItems.add(item);
                    }
                }

                results.values = newItems;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            if (results.count == -1) {
                // Clearing makes items fall back to the original list.
                filteredItems = null;
            } else {
                @SuppressWarnings("unchecked")
                final 	List<T> newItems = (List<T>) results.values;
                filteredItems = newItems;
            }

            notifyDataSetChanged();   
        }
    }
    



    public List<T> getOriginalItems() {
        return originalItems;
    }





    protected abstract String getId(T item);

    protected abstract boolean matches(T item, CharSequence constraint);

    protected abstract View createView(ViewGroup parent, T item);

    protected abstract VH createViewHolder(View view, T item);

    protected abstract void fillView(VH viewHolder, T item);









    
}
