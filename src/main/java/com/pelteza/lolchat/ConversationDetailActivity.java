/*
 * Shows one chat room. The title and the action-bar avatar come from the room model, and two
 * fragments found in the layout are wired to a shared message manager for that room. onCreate
 * gives the list fragment the manager and gives the composer a function that reads the current
 * model at each send, so a room replaced after group settings is used by later sends. onResume and
 * onPause mark the room active or inactive with the notifier and reset its unread count to zero.
 * Group settings return an edited room through onActivityResult, which passes the old and new
 * rooms to the chat service and redraws the title.
 */
package com.pelteza.lolchat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.google.common.base.Function;
import com.pelteza.lolchat.messaging.MessageListItem;
import com.pelteza.lolchat.model.ConversationMessageManager;
import com.pelteza.lolchat.model.ConversationsManager;
import com.pelteza.lolchat.model.MessageNotifier;
import com.pelteza.lolchat.model.TCFirebaseChatRoom;
import com.pelteza.lolchat.model.TCUser;
import com.pelteza.lolchat.service.FirebaseChatService;
import com.pelteza.lolchat.util.BaseModelActivity;

import java.util.List;
import java.util.Map;

public class ConversationDetailActivity extends BaseModelActivity<TCFirebaseChatRoom> {

  /**
   * Request code that onActivityResult matches to recognise the group settings result.
   */
  private static final int REQ_GROUP_SETTING = 1;

  protected ConversationMessagesFragment messagesFragment;
  protected ConversationMessageComposeFragment messageComposerFragment;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout comes from getContentResId, which subclasses can override to use another layout
    // holding fragments with the same ids.
    setContentView(getContentResId());
    modelToView();

    messagesFragment = (ConversationMessagesFragment)getSupportFragmentManager().findFragmentById(R.id.conversationMessagesFragment);
    messageComposerFragment = (ConversationMessageComposeFragment)getSupportFragmentManager().findFragmentById(R.id.conversationMessageComposerFragment);

    // Only the messages fragment is checked here. The manager is fetched or created by room id and
    // public flag, and the same instance goes to both fragments.
    if(messagesFragment != null) {
      final TCFirebaseChatRoom room = getModel();
      final String roomId = room.roomId;
      ConversationMessageManager conversationMessageManager = ChatApp.getInstance().getModel().getOrCreateConversationMessageManager(roomId, isPublic());
      messagesFragment.connect(conversationMessageManager);
      // The room is read when a message is sent rather than captured now. After setModel in
      // onActivityResult, the composer therefore sends to the new room.
      messageComposerFragment.connect(new Function<Void, TCFirebaseChatRoom>() {
        @Override public TCFirebaseChatRoom apply(Void input) {
          return getModel();
        }
      }, conversationMessageManager);
    }

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  /**
   * Passed to the manager lookup above. It is false here, and subclasses may override it.
   */
  protected boolean isPublic() { return false; }

  protected int getContentResId() {
    return R.layout.activity_conversation_detail;
  }

  private void modelToView() {
    setTitle(GUIUtils.getDisplayName(getModel()));
  }

  /**
   * While resumed, the room is flagged active with the notifier and its unread count is set to
   * zero. Either manager may be null, and it is then skipped.
   */
  @Override protected void onResume() {
    super.onResume();
    final MessageNotifier messageNotifier = ChatApp.getInstance().getModel().getMessageNotifier();
    final String roomId = getModel().roomId;

    if(messageNotifier != null)
      messageNotifier.setRoomIsActive(roomId, true);
    final ConversationsManager conversationsManager = ChatApp.getInstance().getModel().getConversationsManager();
    if(conversationsManager != null)
      conversationsManager.setRoomMessageCount(roomId, 0);
  }

  /**
   * Clears the active flag. The unread count is set to zero again on leaving, as it was on entry.
   */
  @Override protected void onPause() {
    super.onPause();
    final MessageNotifier messageNotifier = ChatApp.getInstance().getModel().getMessageNotifier();
    final String roomId = getModel().roomId;

    if(messageNotifier != null)
      messageNotifier.setRoomIsActive(roomId, false);
    final ConversationsManager conversationsManager = ChatApp.getInstance().getModel().getConversationsManager();
    if(conversationsManager != null)
      conversationsManager.setRoomMessageCount(roomId, 0);
  }

  /**
   * Throws if called, because this screen has no fallback room to show.
   */
  @Override protected TCFirebaseChatRoom makeDefaultModel() {
    throw new RuntimeException("This should never happen");
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_conversation_detail, menu);

    // The avatar item's action view is an ImageView, padded on all sides by a dimension resource.
    ImageView avatar = (ImageView) MenuItemCompat.getActionView(menu.findItem(R.id.action_view_avatar));
    int padding = getResources().getDimensionPixelSize(R.dimen.action_bar_avatar_padding);
    avatar.setPadding(padding, padding, padding, padding);

    // Binds the image and the profile opener for each member other than the current user. With
    // more than one such member, the last one iterated stays bound; for group chats,
    // onPrepareOptionsMenu hides the item anyway.
    for(Map.Entry<String, String> entry : getModel().roomMembers.entrySet()) {
      final String userId = entry.getKey();
      final String userName = entry.getValue();
      if(!TextUtils.equals(userId, TCUser.getId())) {
        GUIUtils.setContactImage(userId, userName, this, avatar);
        avatar.setOnClickListener(ContactProfileActivity.opener(this, userId, userName));
      }
    }

    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean ret = false;

    // Up finishes this activity instead of navigating to a parent screen.
    if (id == android.R.id.home) {
      this.finish();
      ret = true;
    }

    // ret stays false on this path, so super.onOptionsItemSelected still runs after the settings
    // screen is started.
    if (id == R.id.action_settings) {
      Intent intent = GroupProfileActivity.buildIntent(this, GroupProfileActivity.class, new GroupProfileActivity.Data(getModel(), false));
      startActivityForResult(intent, REQ_GROUP_SETTING);
    }

    if(!ret) {
      ret = super.onOptionsItemSelected(item);
    }

    return ret;
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    // Settings are shown only in group chats whose admin id matches the signed-in user. The avatar
    // is shown only in one-to-one chats.
    menu.findItem(R.id.action_settings).setVisible(getModel().isGroupChat() && isAdmin());
    menu.findItem(R.id.action_view_avatar).setVisible(!getModel().isGroupChat());
    return super.onPrepareOptionsMenu(menu);
  }

  private boolean isAdmin() {
    // Returns false when no user is signed in, so getObjectId is never called on null.
    return TCUser.get() == null ? false : TextUtils.equals(getModel().roomAdminId, TCUser.get().getObjectId());
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // for group change
    if(resultCode == RESULT_OK && requestCode == REQ_GROUP_SETTING) {
      final GroupProfileActivity.Data profile = GroupProfileActivity.extractResult(data);
      final TCFirebaseChatRoom newRoom = profile.room;
      FirebaseChatService.INSTANCE.updateChatRoom(getModel(), newRoom);
      setModel(newRoom);
      modelToView();
    }
  }

  public static Intent buildIntent(Context context, TCFirebaseChatRoom room) {
    return buildIntent(context, ConversationDetailActivity.class, room);
  }

  /**
   * Concrete composer that supplies the layout the abstract base asks for.
   */
  public static class InternalComposer extends ConversationMessageComposeFragment {
    @Override protected int getLayoutResId() { return R.layout.fragment_message_composer; }
  }

  /**
   * Concrete list fragment that uses the conversation adapter and turns on time and sender-name
   * rows.
   */
  public static class InternalMessagesFragment extends ConversationMessagesFragment {
    @Override @NonNull protected MessageAdapter createMessageAdapter(List<MessageListItem> messageListItemList) {
      return new MessageAdapterConversation(getActivity(), messageListItemList);
    }
    @Override protected boolean needTimeAndSenderNameRows() { return true; }
  }
}
