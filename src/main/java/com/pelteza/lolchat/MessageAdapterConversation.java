/*
 * Chat-conversation version of the message adapter: the user's messages use the right-side layout,
 * others' the left-side one. Sender avatar and name are filled only where the chosen layout has
 * those views.
 */
package com.pelteza.lolchat;

import android.content.Context;

import com.pelteza.lolchat.messaging.MessageListItem;
import com.pelteza.lolchat.model.TCFirebaseChatMessage;

import java.util.List;

public class MessageAdapterConversation extends MessageAdapter {

    public MessageAdapterConversation(Context context, List<MessageListItem> messageList) {
        super(context, messageList);
    }

    @Override
    protected void fillSenderInfo(ViewHolderMessage viewHolder, TCFirebaseChatMessage chatMessage) {
        // findViewById gives null when a layout lacks the view, so either layout may leave out the
        // avatar or the name.
        if(viewHolder.avatar != null) {
            GUIUtils.setContactImageWithUrlAndName(chatMessage.senderProfileUrl, chatMessage.senderDisplayName, context, viewHolder.avatar);
        }
        if(viewHolder.senderName != null) {
            viewHolder.senderName.setText(chatMessage.senderDisplayName);
        }
    }

    @Override
    protected int getLayoutResId(boolean mine) {
        return mine ? R.layout.item_message_right : R.layout.item_message_left;
    }
}
