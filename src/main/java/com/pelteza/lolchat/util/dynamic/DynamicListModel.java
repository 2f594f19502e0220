/*
 * Appends each loaded page to one growing list and treats an empty page as the end; loadMore asks
 * the subclass for the next page's parameter. Reset leaves an empty list that can load more, while
 * makeEmpty leaves an empty list marked as finished.
 */
package com.pelteza.lolchat.util.dynamic;

import bolts.Task;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DynamicListModel<Param, Item>
        extends DynamicDataModelBase<Param, List<Item>> {

    private final ArrayList<Item> loadedItems = new ArrayList<Item>();
    private final AtomicBoolean hasMore_ = new AtomicBoolean(true);

    protected DynamicListModel(Function<Param, Task<List<Item>>> loader) {
        super(loader);
    }

    protected abstract Param buildNextLoadParam();

    public boolean loadMore() {
        return load(buildNextLoadParam());
    }

    @Override
    protected void onLoaded(Param param, List<Item> items) {
        // An empty page stops paging but keeps the items already loaded.
        if (items.isEmpty()) {
            hasMore_.set(false);
        } else {
            loadedItems.addAll(items);
        }
    }

    public boolean hasMore() {
        return hasMore_.get();
    }

    public ArrayList<Item> getLoadedItems() {
        return loadedItems;
    }

    public void makeEmpty() {
        loadedItems.clear();
        hasMore_.set(false);
    }

    @Override
    public void onReset() {
        loadedItems.clear();
        hasMore_.set(true);
    }
}
