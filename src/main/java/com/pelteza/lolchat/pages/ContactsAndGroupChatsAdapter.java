/*
 * Merges two adapters into one list. Every contact row comes first. If there is at least one
 * conversation, a header row follows, then every conversation row. A flat itemList of small
 * markers maps each merged position to its source adapter and index, and getItemViewType, getItem
 * and getView all dispatch through it. One observer on both inner adapters rebuilds that map and
 * forwards the change, so the merged count follows the inner ones.
 */
package com.pelteza.lolchat.pages;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelteza.lolchat.R;

import java.util.ArrayList;
import java.util.List;

public class ContactsAndGroupChatsAdapter extends BaseAdapter {

    /**
     * Marker base with no data; the subclass type alone tells which source a position belongs to.
     */
    private static class Item {
    }

    private static class ContactItem extends Item {
        int index;

        public ContactItem(int index) {
            this.index = index;
        }
    }

    private static class GroupChatHeaderItem extends Item {
    }

    private static class GroupChatItem extends Item {
        int index;

        public GroupChatItem(int index) {
            this.index = index;
        }
    }

    private final ContactsAdapter contactsAdapter;
    private final ConversationsAdapter conversationsAdapter;
    private final Context context;

    private final List<Item> itemList = new ArrayList<>();

    /**
     * Returned by getItem for the header position, which has no data object, so callers can
     * compare against it by identity.
     */
    public static final Object PLACEHOLDER_GROUPCHAT_HEADER = new Object();

    public ContactsAndGroupChatsAdapter(ContactsAdapter contactsAdapter, ConversationsAdapter conversationsAdapter, Context context) {
        this.contactsAdapter = contactsAdapter;
        this.conversationsAdapter = conversationsAdapter;
        this.context = context;

        // Either adapter's change rebuilds the merged list.
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                rebuildItemList();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                rebuildItemList();
                notifyDataSetInvalidated();
            }
        };
        this.contactsAdapter.registerDataSetObserver(observer);
        this.conversationsAdapter.registerDataSetObserver(observer);

        // Builds the initial map, since the observer only fires on later changes.
        rebuildItemList();
    }

    private void rebuildItemList() {
        itemList.clear();

        for (int i = 0 ; i < this.contactsAdapter.getCount(); i++) {
            itemList.add(new ContactItem(i));
        }

        // Example: 3 contacts and 2 conversations give [C0, C1, C2, header, G0, G1], a count of 6;
        // with no conversations the header is left out and the count is 3.
        if (this.conversationsAdapter.getCount() > 0) {
            itemList.add(new GroupChatHeaderItem());
            for (int i = 0; i < this.conversationsAdapter.getCount(); i++) {
                itemList.add(new GroupChatItem(i));
            }
        }
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public int getViewTypeCount() {
        // View types sit in three bands: contact types from 0, then one header type, then
        // conversation types offset past it. With one type in each inner adapter that is contacts
        // 0, header 1, conversations 2, a count of 3.
        return this.contactsAdapter.getViewTypeCount() + 1 + this.conversationsAdapter.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        Item item = itemList.get(position);
        if (item instanceof ContactItem) {
            return this.contactsAdapter.getItemViewType(((ContactItem) item).index);
        } else if (item instanceof GroupChatHeaderItem) {
            return this.contactsAdapter.getViewTypeCount();
        } else {
            // In the example above, position 4 maps to G0, and its inner type 0 becomes 1 + 1 + 0
            // = 2.
            return this.contactsAdapter.getViewTypeCount() + 1 +
                    this.conversationsAdapter.getItemViewType(((GroupChatItem) item).index);
        }
    }

    @Override
    public Object getItem(int position) {
        Item item = itemList.get(position);
        if (item instanceof ContactItem) {
            return this.contactsAdapter.getItem(((ContactItem) item).index);
        } else if (item instanceof GroupChatHeaderItem) {
            return PLACEHOLDER_GROUPCHAT_HEADER;
        } else {
            return this.conversationsAdapter.getItem(((GroupChatItem) item).index);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is rebuilt.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = itemList.get(position);
        if (item instanceof ContactItem) {
            int contactIndex = ((ContactItem) item).index;
            return this.contactsAdapter.getView(contactIndex, convertView, parent);
        } else if (item instanceof GroupChatHeaderItem) {
            // The header has its own view type, so a non-null convertView here was itself a header
            // and is returned unchanged.
            if (convertView == null) {
                return LayoutInflater.from(this.context).inflate(R.layout.header_contacts_groupchat, parent, false);
            }
            return convertView;
        } else {
            int groupChatIndex = ((GroupChatItem) item).index;
            return this.conversationsAdapter.getView(groupChatIndex, convertView, parent);
        }
    }
}
