/*
 * Binds TCConversation rows for the chat list. Each row shows a room thumbnail, a display name,
 * the last message summary with its relative time, the last sender for group chats, a muted icon
 * and an unread badge. Rows are keyed by room id and matched by room name. fillView reads the
 * room, the signed-in user's id and the conversation's message count. It sets each view's
 * visibility both ways, so a row filled for one conversation keeps nothing shown from another.
 */
package com.pelteza.lolchat.pages;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelteza.lolchat.GUIUtils;
import com.pelteza.lolchat.R;
import com.pelteza.lolchat.model.TCConversation;
import com.pelteza.lolchat.model.TCFirebaseChatRoom;
import com.pelteza.lolchat.model.TCUser;
import com.pelteza.lolchat.util.BetterBaseAdapter;
import com.pelteza.lolchat.util.image.PicassoWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConversationsAdapter extends BetterBaseAdapter<TCConversation, ConversationsAdapter.ViewHolder> {

    public class ViewHolder {
        ImageView thumbnail;
        TextView peer;
        TextView lastSender;
        TextView lastMessage;
        TextView lastMessageTime;
        TextView badge;
        View muted;

        public ViewHolder(ImageView thumbnail, TextView peer, TextView lastSender, TextView lastMessage, TextView lastMessageTime, TextView badge, View muted) {
            this.thumbnail = thumbnail;
            this.peer = peer;
            this.lastSender = lastSender;
            this.lastMessage = lastMessage;
            this.lastMessageTime = lastMessageTime;
            this.badge = badge;
            this.muted = muted;
        }
    }

    private final Context context;

    /**
     * Protected, so only this package or a subclass can build it; HomeChatFragment creates it
     * directly.
     */
    protected ConversationsAdapter(List<TCConversation> originalItems, Context context) {
        super(originalItems);
        this.context = context;
    }

    @Override
    protected String getId(TCConversation data) {
        return data.room.roomId;
    }

    @Override
    protected boolean matches(TCConversation data, CharSequence query) {
        // Literal, case-sensitive match on the room name.
        return data.room.roomName.contains(query);
    }

    @Override
    protected void fillView(ViewHolder viewHolder, TCConversation conversation) {
        final TCFirebaseChatRoom item = conversation.room;
        // set image
        if (TextUtils.isEmpty(item.roomImageUrl)) {
            // use the other member's image if there is exactly one
            ArrayList<Map.Entry<String, String>> members = GUIUtils.getNoneMeMembers(item);
            // With no room image, exactly one member other than the user means that member's
            // contact image is used. Zero or several such members fall back to a placeholder built
            // from the room.
            if (members.size() == 1) {
                Map.Entry<String, String> onlyMember = members.get(0);
                String peerUserId = onlyMember.getKey();
                String peerUserName = onlyMember.getValue();
                GUIUtils.setContactImage(peerUserId, peerUserName, context, viewHolder.thumbnail);
            } else {
                Drawable placeholder = GUIUtils.buildPlaceHolder(context, item);
                viewHolder.thumbnail.setImageDrawable(placeholder);
            }
        } else {
            // The same room placeholder is passed to the image loader along with the room image
            // URL.
            Drawable lastMsgSenderPlaceHolder = GUIUtils.buildPlaceHolder(context, item);
            PicassoWrapper.with(context).setImage(item.roomImageUrl, lastMsgSenderPlaceHolder, viewHolder.thumbnail);
        }

        // set peer name
        viewHolder.peer.setText(GUIUtils.getDisplayName(item));

        // set last message
        boolean hasMessage = item.lastChatMessage != null;
        // Summary and time share one visibility. With no last message both are hidden and keep
        // their earlier text, unseen.
        int summaryVisibility = hasMessage ? View.VISIBLE : View.GONE;
        viewHolder.lastMessage.setVisibility(summaryVisibility);
        viewHolder.lastMessageTime.setVisibility(summaryVisibility);

        // muted icon
        viewHolder.muted.setVisibility(item.isMuted(TCUser.get().getObjectId()) ? View.VISIBLE : View.GONE);

        if (hasMessage) {
            String summary = item.lastChatMessage.message;
            // An empty message text falls back by type: "image" gives the picture summary, and any
            // other type gives the unknown summary.
            if (TextUtils.isEmpty(summary)) {
                switch (item.lastChatMessage.messageType) {
                    case "image":
                        summary = context.getString(R.string.summary_picture);
                        break;
                    default:
                        summary = context.getString(R.string.summary_unkown);
                        break;
                }
            }
            viewHolder.lastMessage.setText(summary);

            // set message time
            viewHolder.lastMessageTime.setText(GUIUtils.getRelativeTime(context, item.lastChatMessage.displayTimestamp()));
        }

        // The sender name is shown only in group chats that have a last message, and its text is
        // set only then.
        boolean showSender = item.isGroupChat() && hasMessage;
        viewHolder.lastSender.setVisibility(showSender ? View.VISIBLE : View.GONE);
        if (showSender) {
            viewHolder.lastSender.setText(item.lastChatMessage.senderDisplayName);
        }

        // A missing messageCount counts as zero. Example: a count of 3 shows the badge with "3"; a
        // count of 0 hides the badge, though its text is still set to "0".
        int myUnreadMessages = conversation.messageCount != null ? conversation.messageCount.count : 0;
        viewHolder.badge.setVisibility(myUnreadMessages > 0 ? View.VISIBLE : View.GONE);
        viewHolder.badge.setText(Integer.toString(myUnreadMessages));
    }

    @Override
    protected ViewHolder createViewHolder(View view, TCConversation item) {
        // Looks up seven views by id in the inflated item_chat layout. The muted view stays a
        // plain View, since only its visibility is changed.
        return new ViewHolder(
                (ImageView) view.findViewById(R.id.thumbnail),
                (TextView) view.findViewById(R.id.peer),
                (TextView) view.findViewById(R.id.lastSender),
                (TextView) view.findViewById(R.id.lastMessage),
                (TextView) view.findViewById(R.id.lastMessageTime),
                (TextView) view.findViewById(R.id.badge),
                view.findViewById(R.id.muted));
    }

    @Override
    protected View createView(ViewGroup parent, TCConversation item) {
        return LayoutInflater.from(context).inflate(R.layout.item_chat, parent, false);
    }

}
