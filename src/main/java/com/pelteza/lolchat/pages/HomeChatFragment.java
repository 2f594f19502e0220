/*
 * Home tab that lists conversations. onCreateView builds a ConversationsAdapter over the
 * conversations manager's list and registers with the manager's event bus. A posted
 * ConversationsManager event, onResume and a mute toggle each redraw the list through
 * notifyDataSetChanged. A tap opens the conversation, and a long press offers delete or
 * mute/unmute. onDestroyView unregisters from the bus, pairing with the registration in
 * onCreateView.
 */
package com.pelteza.lolchat.pages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.common.eventbus.Subscribe;
import com.pelteza.lolchat.ChatApp;
import com.pelteza.lolchat.ConversationDetailActivity;
import com.pelteza.lolchat.HomeFragmentBase;
import com.pelteza.lolchat.R;
import com.pelteza.lolchat.model.ConversationsManager;
import com.pelteza.lolchat.model.TCConversation;
import com.pelteza.lolchat.model.TCFirebaseChatRoom;
import com.pelteza.lolchat.model.TCUser;
import com.pelteza.lolchat.service.FirebaseChatService;

import java.util.ArrayList;

public class HomeChatFragment extends HomeFragmentBase {
    private ConversationsAdapter conversationsAdapter;
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home_chat, container, false);
        list = (ListView) root.findViewById(R.id.list);
        // The android.R.id.empty view is shown while the adapter has no rows.
        list.setEmptyView(root.findViewById(android.R.id.empty));

        ConversationsManager manager = ChatApp.getInstance().getModel().getConversationsManager();
        // With no manager the list starts empty and the fragment does not register, so this view
        // gets no change events.
        if (manager != null) {
            manager.getEventBus().register(this);
            conversationsAdapter = new ConversationsAdapter(manager.getConversationList(), getActivity());
        } else {
            conversationsAdapter = new ConversationsAdapter(new ArrayList<TCConversation>(), getActivity());
        }
        list.setAdapter(conversationsAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map straight to adapter items because this list has no header rows.
                TCFirebaseChatRoom room = conversationsAdapter.getItem(position).room;
                startActivity(ConversationDetailActivity.buildIntent(getActivity(), room));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showMessageOptions(conversationsAdapter.getItem(position).room);
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ConversationsManager manager = ChatApp.getInstance().getModel().getConversationsManager();
        if (manager != null) manager.getEventBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows on return, so fillView recomputes values such as the relative message time.
        conversationsAdapter.notifyDataSetChanged();
    }

    private void showMessageOptions(final TCFirebaseChatRoom room) {
        final String myUserId = TCUser.get().getObjectId();

        // initialize mute/unmute state
        boolean muted = room.isMuted(myUserId);
        String muteLabel = muted ? getString(R.string.unmute) : getString(R.string.mute);

        new AlertDialog.Builder(getActivity())
                .setItems(new CharSequence[]{
                        getString(R.string.delete_conversation),
                        muteLabel
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped option and matches the array order: 0
                        // is delete, 1 is the mute toggle.
                        if (which == 0) {
                            // if it's a group chat and myUserId is admin, then deletes the room
                            // otherwise leaves the room
                            boolean deleteRoom = "group".equals(room.roomType)
                                    && TextUtils.equals(myUserId, room.roomAdminId);
                            // Only a "group" room whose admin is the user is deleted. Any other
                            // room, non-group rooms included, is only left by unsubscribing.
                            if (deleteRoom) {
                                FirebaseChatService.INSTANCE.deleteRoom(myUserId, room.roomId, room);
                            } else {
                                FirebaseChatService.INSTANCE.unsubscribeFromRoom(myUserId, room.roomId);
                            }
                        } else if (which == 1) {
                            // flip the mute state
                            boolean muted = room.isMuted(myUserId);
                            room.setMuted(myUserId, !muted);
                            FirebaseChatService.INSTANCE.saveRoom(room);
                            // Refreshes the rows so the muted icon shows the change at once,
                            // without waiting for a bus event.
                            conversationsAdapter.notifyDataSetChanged();
                        }
                    }
                })
                .show();
    }

    /**
     * Guava's EventBus calls this for each posted event of type ConversationsManager while the
     * fragment is registered.
     */
    @Subscribe
    public void onConversationListChange(ConversationsManager manager) {
        conversationsAdapter.notifyDataSetChanged();
    }

}
