package com.pelteza.lolchat.model;

import com.google.common.base.Function;
import com.pelteza.lolchat.service.RestClient;
import com.pelteza.lolchat.util.TaskCallback;
import com.pelteza.lolchat.util.dynamic.DynamicListModel;

import java.util.List;

import bolts.Task;

/**
 * Content from the REST API, a channel's feed or the items a user pinned, loaded a page at a time.
 * A load's param is the offset of its page: the next page starts after the loaded items, and a
 * page loaded at offset 0 (reload) replaces the list.
 */
public class ContentListModel extends DynamicListModel<Integer, TCContent> {

    private ContentListModel(Function<Integer, Task<List<TCContent>>> loader) {
        super(loader);
    }

    public static ContentListModel createForChannel(final String sourceId) {
        return new ContentListModel(new Function<Integer, Task<List<TCContent>>>() {
            @Override
            public Task<List<TCContent>> apply(Integer offset) {
                TaskCallback<List<TCContent>> callback = new TaskCallback<>();
                RestClient.INSTANCE.getApiService().getChannelItems(sourceId, TCUser.getId(), offset, callback);
                return callback.getTask();
            }
        });
    }

    public static ContentListModel createForUsersPinWall(final String userId) {
        return new ContentListModel(new Function<Integer, Task<List<TCContent>>>() {
            @Override
            public Task<List<TCContent>> apply(Integer offset) {
                TaskCallback<List<TCContent>> callback = new TaskCallback<>();
                RestClient.INSTANCE.getApiService().getPinnedItems(userId, TCUser.getId(), offset, callback);
                return callback.getTask();
            }
        });
    }

    /**
     * Loads the first page again; the loaded items stay until it arrives. Does nothing while a
     * load runs.
     */
    public boolean reload() {
        return load(0);
    }

    @Override
    protected Integer buildNextLoadParam() {
        return getLoadedItems().size();
    }

    @Override
    protected void onLoaded(Integer offset, List<TCContent> items) {
        if (offset == 0) {
            onReset();
        }
        super.onLoaded(offset, items);
    }
}
