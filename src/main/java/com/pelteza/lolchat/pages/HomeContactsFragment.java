/*
 * Shows the home contacts page: a list with a header of actions (find or invite friends, friend
 * requests, new group chat), followed by contacts and group conversations in one combined adapter.
 * The contact and conversation managers come from the app model, and the fragment subscribes to
 * their event buses so list data is refreshed when they post. Tapping a contact first obtains a
 * peer chat room asynchronously and then opens it. Tapping a group conversation opens its room
 * directly. The fragment registers with the buses in onCreateView and unregisters in onDestroy.
 */
package com.pelteza.lolchat.pages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.google.common.base.Function;
import com.google.common.eventbus.Subscribe;
import com.pelteza.lolchat.ChatApp;
import com.pelteza.lolchat.ConversationDetailActivity;
import com.pelteza.lolchat.FindFriendActivity;
import com.pelteza.lolchat.FriendRequestsActivity;
import com.pelteza.lolchat.HomeFragmentBase;
import com.pelteza.lolchat.InviteActivity;
import com.pelteza.lolchat.R;
import com.pelteza.lolchat.model.AppModel;
import com.pelteza.lolchat.model.ContactManager;
import com.pelteza.lolchat.model.ConversationsManager;
import com.pelteza.lolchat.model.TCContact;
import com.pelteza.lolchat.model.TCConversation;
import com.pelteza.lolchat.model.TCFirebaseChatRoom;
import com.pelteza.lolchat.model.TCFriendRequest;
import com.pelteza.lolchat.service.FirebaseChatService;
import com.pelteza.lolchat.service.ParseChatService;
import com.pelteza.lolchat.util.DumpContinuation;
import com.pelteza.lolchat.util.LiveActivityContinuation;
import com.pelteza.lolchat.util.analytics.AnalyticsOnClickListener;

import java.util.List;

public class HomeContactsFragment extends HomeFragmentBase {
    private ListView list;
    private View progressBar;
    /**
     * The contact and group-conversation adapters are wrapped by the combined adapter; event
     * handlers notify contactsAdapter directly.
     */
    private ContactsAdapter contactsAdapter;
    private ConversationsAdapter conversationsAdapter;
    private ContactsAndGroupChatsAdapter contactsAndGroupChatsAdapter;
    private ContactManager contactManager;
    private ConversationsManager conversationsManager;
    /**
     * Badge inside the list header that shows the pending friend-request count; it is updated in
     * onResume.
     */
    private TextView findFriendsBadge;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View root = inflater.inflate(R.layout.fragment_home_contacts, container, false);

        list = (ListView) root.findViewById(R.id.list);
        progressBar = root.findViewById(R.id.progressBar);

        View contactsHeader = inflater.inflate(R.layout.header_contacts, null);
        // The header is added as non-selectable, so it takes list position 0 and shifts every
        // adapter item down by one.
        list.addHeaderView(contactsHeader, null, false);
        findFriendsBadge = (TextView) contactsHeader.findViewById(R.id.friendRequestsBadge);

        contactsHeader.findViewById(R.id.findFriends).setOnClickListener(new AnalyticsOnClickListener("find_friends") {
            @Override
            public void onClickInternal(View v) {
                final CharSequence[] items = {
                        getString(R.string.find_friends),
                        getString(R.string.invite_friends)
                };
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The which value is the index into items, so 0 is the find-friends entry
                        // and 1 is the invite entry.
                        if (which == 0)
                            startActivity(new Intent(getActivity(), FindFriendActivity.class));
                        else if (which == 1)
                            startActivity(new Intent(getActivity(), InviteActivity.class));
                    }
                });
                alertBuilder.show();
            }
        });

        contactsHeader.findViewById(R.id.friendRequests).setOnClickListener(new AnalyticsOnClickListener("contacts_view_friend_requests") {
            @Override
            public void onClickInternal(View v) {
                startActivity(new Intent(getActivity(), FriendRequestsActivity.class));
            }
        });

        contactsHeader.findViewById(R.id.newGroupChat).setOnClickListener(new AnalyticsOnClickListener("new_group_chat") {
            @Override
            public void onClickInternal(View v) {
                getHomeActivity().startCreatingGroupChat();
            }
        });
        
		AppModel model = ChatApp.getInstance().getModel();
		contactManager = model.getContactManager();
		conversationsManager = model.getConversationsManager();
		// If either manager is missing, the view is returned with only the header wired: no
		// adapter, no item clicks and no bus registration. The null checks in onDestroy cover this
		// case.
		if (contactManager == null || conversationsManager == null)
			return root;
		
		// Guava EventBus delivers to @Subscribe methods by parameter type, so posts of
		// ContactManager and ConversationsManager reach the two handlers below.
		contactManager.getEventBus().register(this);
		conversationsManager.getEventBus().register(this);

        contactsAdapter = new ContactsAdapter(getActivity(), contactManager.getContactList());
        conversationsAdapter = new ConversationsAdapter(conversationsManager.getGroupConversationList(), getActivity());
        contactsAndGroupChatsAdapter = new ContactsAndGroupChatsAdapter(contactsAdapter, conversationsAdapter, getActivity());
        list.setAdapter(contactsAndGroupChatsAdapter);
		// Loading starts only after the adapter is attached, so the resulting events have an
		// adapter to refresh.
		contactManager.load();

        // The contact row's call-to-action takes the same path as tapping the row itself.
        contactsAdapter.setOnCTAClickListener(new Function<TCContact, Void>() {
            @Override
            public Void apply(TCContact contact) {
                openConversation(contact);
                return null;
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header views count in list positions but not in adapter positions. With one
                // header, position 1 maps to adapter item 0.
                Object item = contactsAndGroupChatsAdapter.getItem(position - list.getHeaderViewsCount());
                if (item instanceof TCContact) {
                    TCContact contact = (TCContact) item;
                    openConversation(contact);
                } else if (item instanceof TCConversation) {
                    TCFirebaseChatRoom room = ((TCConversation) item).room;
                    startActivity(ConversationDetailActivity.buildIntent(getActivity(), room));
                }
            }
        });

        return root;
    }

    /**
     * Bolts onSuccess runs the continuation only when the room task succeeds; continueWith then
     * receives the final task whether it succeeded or failed.
     */
    private void openConversation(TCContact contact) {
        FirebaseChatService.INSTANCE.createChatRoomWithPeer(contact)
                .onSuccess(new Continuation<TCFirebaseChatRoom, Void>() {
                    @Override
                    public Void then(Task<TCFirebaseChatRoom> task) throws Exception {
                        TCFirebaseChatRoom chatRoom = task.getResult();
                        FragmentActivity activity = getActivity();
                        Intent intent = ConversationDetailActivity.buildIntent(activity, chatRoom);
                        // The activity is fetched again when the task completes rather than being
                        // captured when the method is called.
                        activity.startActivity(intent);
                        return null;
                    }
                })
                .continueWith(new DumpContinuation("createP2PConversation"));
    }

    @Override
	public void onResume() {
		super.onResume();
		
		// The request count is re-fetched on every resume, so the badge reflects requests handled
		// in FriendRequestsActivity. The result is delivered on the UI thread because it touches
		// views.
		ParseChatService.getFriendRequests().onSuccess(new LiveActivityContinuation<List<TCFriendRequest>, Void>(getActivity()) {
			@Override
			protected Void okThen(Task<List<TCFriendRequest>> task) throws Exception {
				int friendRequestsSize = task.getResult().size();
				// A count of 3 shows the badge with "3"; a count of 0 hides it.
				findFriendsBadge.setVisibility(friendRequestsSize > 0 ? View.VISIBLE : View.GONE);
				// The count is appended to an empty string because setText(int) would treat the
				// int as a string resource id.
				findFriendsBadge.setText(friendRequestsSize + "");
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	@Subscribe
    public void onContactManagerEvent(ContactManager source) {
		contactsAdapter.notifyDataSetChanged();
		// The spinner shows only while loading with no rows yet; once rows exist, loading
		// continues without it.
		progressBar.setVisibility(source.isLoading() && contactsAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Subscribe
	public void onConversationManagerEvent(ConversationsManager source) {
		contactsAdapter.notifyDataSetChanged();
	}
    
    @Override
    public void onDestroy() {
		super.onDestroy();
		
		if (contactManager != null)
			contactManager.getEventBus().unregister(this);
		
		if (conversationsManager != null)
			conversationsManager.getEventBus().unregister(this);
	}
}
