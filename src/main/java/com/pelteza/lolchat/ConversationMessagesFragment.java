/*
 * Keeps a flat list of display rows built from the manager's messages and shows it in a list view,
 * rebuilding the whole list on each manager event. Each message gets a message row, optionally
 * preceded by a time row and a sender-name row when the subclass asks for them. Overscrolling to
 * the top asks the manager for older messages. A new message scrolls the list to the bottom, and a
 * batch of older ones selects the row given by the event.
 */
package com.pelteza.lolchat;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.eventbus.Subscribe;
import com.pelteza.lolchat.messaging.MessageListItem;
import com.pelteza.lolchat.messaging.MessageListItemMessage;
import com.pelteza.lolchat.messaging.MessageListItemName;
import com.pelteza.lolchat.messaging.MessageListItemTime;
import com.pelteza.lolchat.model.ConversationMessageManager;
import com.pelteza.lolchat.model.TCFirebaseChatMessage;
import com.pelteza.lolchat.model.TCUser;
import com.pelteza.lolchat.widgets.ListViewEx;

import java.util.ArrayList;
import java.util.List;

public abstract class ConversationMessagesFragment
    extends Fragment
{
  private ConversationMessageManager messageManager;
  private ListViewEx listView;
  private MessageAdapter messageAdapter;
  /**
   * Handed to the adapter by reference, so clearing and refilling it in place and then notifying
   * refreshes the list.
   */
  private List<MessageListItem> messageListItemList = new ArrayList<>();

  @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View root = inflater.inflate(R.layout.fragment_messages, container, false);
    listView = (ListViewEx)root.findViewById(R.id.list);
    // connect may have run before this list existed; connecting again sets its adapter.
    if(messageManager != null) connect(messageManager);
    return root;
  }

  /**
   * Registers on the manager's event bus; onDestroy unregisters. The adapter and overscroll hook
   * are set only if onCreateView has already created the list, else onCreateView sets them.
   */
  public void connect(ConversationMessageManager messageManager) {
    this.messageManager = messageManager;
    rebuildMessageItemsList();
    this.messageManager.getEventBus().register(this);

    if(listView != null) {
      messageAdapter = createMessageAdapter(messageListItemList);
      listView.setAdapter(messageAdapter);
      listView.setOnOverScrollListener(new ListViewEx.OnOverScrollListener() {
        @Override public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
          // The top edge is reached when the list is clamped vertically at scroll position zero.
          if(clampedY && scrollY == 0) messageManager.loadPrevious();
        }
      });
    }
  }

  @NonNull protected abstract MessageAdapter createMessageAdapter(List<MessageListItem> messageListItemList);
  protected abstract boolean needTimeAndSenderNameRows();

  private void rebuildMessageItemsList() {
    messageListItemList.clear();
    String lastSenderId = null;
    long time = 0;
    for(TCFirebaseChatMessage message : messageManager.getMessageList()) {
      boolean addedTime = false;
      if(needTimeAndSenderNameRows()) {
        // A time row is added when a message is more than thirty minutes after the last time row,
        // not after the last message. Example: messages at 10:00, 10:20 and 10:45 get time rows
        // before 10:00 and before 10:45.
        if (message.displayTimestamp() - time > 30 * 60 * 1000) {
          messageListItemList.add(new MessageListItemTime(message.displayTimestamp()));
          time = message.displayTimestamp();
          addedTime = true;
        }
        final String senderId = message.senderId;
        if (shouldDisplayNameItem(lastSenderId, addedTime, senderId)) {
          messageListItemList.add(new MessageListItemName(message));
        }
        // Updated for the user's own messages too, so the next message from someone else after one
        // of them shows a name.
        lastSenderId = senderId;
      }
      messageListItemList.add(new MessageListItemMessage(message));
    }
  }

  private boolean shouldDisplayNameItem(String lastSenderId, boolean addedTime, String senderId) {
    final String myUserId = TCUser.getId();
    // Own messages never get a name row. Others get one after a fresh time row, or when the sender
    // differs from the previous message's sender.
    return !TextUtils.equals(myUserId, senderId) && (addedTime || !TextUtils.equals(senderId, lastSenderId));
  }

  @Override public void onDestroy() {
    super.onDestroy();
    this.messageManager.getEventBus().unregister(this);
  }

  @Subscribe
  public void onConversationMessagesChange(ConversationMessageManager.Event event) {
    rebuildMessageItemsList();
    // Before the list view exists, the rows are still rebuilt but nothing is redrawn.
    if(messageAdapter == null) return;
    messageAdapter.notifyDataSetChanged();
    if(event.eventType == ConversationMessageManager.EventType.OldMessage) {
      // Older messages were added above, so the selection moves to the row at the event's
      // messageCount.
      listView.setSelection(event.messageCount);
    } else if (event.eventType == ConversationMessageManager.EventType.NewMessage) {
      // Posted so the scroll runs after the list has taken the new row count. It is skipped if the
      // fragment is detached or the list is empty.
      listView.post(new Runnable() {
        @Override public void run() {
          if (!isDetached()) {
            final int desiredPosition = listView.getCount() - 1;
            if (desiredPosition >= 0) {
              listView.setSelection(desiredPosition);
            }
          }
        }
      });
    }
  }
}
