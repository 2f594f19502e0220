/*
 * Binds a list of chat items of four kinds, sender-name rows, time rows and messages by the user
 * or by others, to row views. Each kind gets its own Android view type, layout and holder, chosen
 * the same way in createView, createViewHolder and fillView. Message rows hold a container whose
 * body view is built by a per-message-type render and is swapped through a ViewRecycler pool on
 * each rebind. Subclasses choose the message layout and fill the sender's avatar and name.
 */
package com.pelteza.lolchat;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelteza.lolchat.messaging.IMessageRender;
import com.pelteza.lolchat.messaging.MessageListItem;
import com.pelteza.lolchat.messaging.MessageListItemType;
import com.pelteza.lolchat.messaging.MessageRenderFactory;
import com.pelteza.lolchat.messaging.ViewRecycler;
import com.pelteza.lolchat.model.TCFirebaseChatMessage;
import com.pelteza.lolchat.util.BetterBaseAdapter;

import java.util.List;

public abstract class MessageAdapter extends BetterBaseAdapter<MessageListItem, MessageAdapter.ViewHolder> {

    public static class ViewHolder {

    }

    public static class ViewHolderText extends ViewHolder {
        TextView textView;

        public ViewHolderText(TextView textView){
            this.textView = textView;
        }
    }

    public static class ViewHolderMessage extends ViewHolder {
        ImageView avatar;
        ViewGroup messageContainer;
        TextView senderName;

        public ViewHolderMessage(ImageView avatar, ViewGroup messageContainer, TextView senderName){
            this.avatar = avatar;
            this.messageContainer = messageContainer;
            this.senderName = senderName;
        }
    }

    private static final String TAG = "MessageAdapter";

    /**
     * A pool of message body views keyed by message type, shared by all rows of this adapter.
     */
    private final ViewRecycler viewRecycler = new ViewRecycler();

    protected final Context context;

    public MessageAdapter(Context context, List<MessageListItem> messageList) {
        super(messageList);
        this.context = context;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per enum value, so the ordinal returned below is always in range and
        // ListView only hands a row a convertView of its own kind.
        return MessageListItemType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        MessageListItem item = getItem(position);

        return item.getType().ordinal();
    }

    @Override
    protected String getId(MessageListItem data) {
        return "";
    }

    @Override
    protected boolean matches(MessageListItem data, CharSequence query) {
        TCFirebaseChatMessage chatMessage = data.getMessage();

        // Only items carrying a message can match, by case-sensitive substring; time and name rows
        // never pass a non-empty filter.
        return chatMessage != null && chatMessage.message.contains(query);
    }

    @Override
    protected void fillView(ViewHolder baseViewHolder, MessageListItem item) {
        MessageListItemType type = item.getType();

        if(type == MessageListItemType.Mine || type == MessageListItemType.Others) {
            ViewHolderMessage viewHolder = (ViewHolderMessage) baseViewHolder;
            TCFirebaseChatMessage chatMessage = item.getMessage();

            fillSenderInfo(viewHolder, chatMessage);

            // Hand the previous message view back to the recycler before reusing the container
            if (viewHolder.messageContainer.getChildCount() > 0) {
                View oldView = viewHolder.messageContainer.getChildAt(0);
                viewHolder.messageContainer.removeViewAt(0);
                TCFirebaseChatMessage tag = (TCFirebaseChatMessage) viewHolder.messageContainer.getTag();
                viewRecycler.recycle(tag.messageType, oldView);
            }

            // A pooled view of the same message type is reused when present; only otherwise does
            // the render build a new one.
            IMessageRender messageRender = MessageRenderFactory.getInstance().getRender(chatMessage.messageType);
            View view = viewRecycler.getView(chatMessage.messageType);
            if (view == null) {
                view = messageRender.createView(context, viewHolder.messageContainer, chatMessage);
            }
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            viewHolder.messageContainer.addView(view, rl);
            // Stored so the next rebind of this row knows which bucket the body view belongs to.
            viewHolder.messageContainer.setTag(chatMessage);
            // Rendering happens after the view is in the container, filling it with this message's
            // content.
            messageRender.renderMessage(view, chatMessage);
        } else if(type == MessageListItemType.Time){
            ViewHolderText viewHolder = (ViewHolderText) baseViewHolder;
            // Time rows show the item's timestamp as relative time text.
            viewHolder.textView.setText(GUIUtils.getRelativeTime(context, item.getTimestamp()));
        } else if(type == MessageListItemType.Name){
            ViewHolderText viewHolder = (ViewHolderText) baseViewHolder;
            viewHolder.textView.setText(item.getSenderName());
        } else {
            Log.e(TAG, "Unknown message type " + type);
        }
    }

    /**
     * Subclasses set the avatar and sender name for Mine and Others rows.
     */
    protected abstract void fillSenderInfo(ViewHolderMessage viewHolder, TCFirebaseChatMessage chatMessage);

    @Override
    protected ViewHolder createViewHolder(View view, MessageListItem item) {
        ViewHolder viewHolder = null;

        // Must agree with createView: name and time layouts have a TextView as their root, message
        // layouts hold the three child views looked up here.
        switch (item.getType()) {
            case Name:
            case Time:
                viewHolder = new ViewHolderText((TextView)view);
                break;
            case Mine:
            case Others:
                viewHolder = new ViewHolderMessage(
                                    (ImageView) view.findViewById(R.id.avatar),
                                    (ViewGroup) view.findViewById(R.id.messageContainer),
                                    (TextView)view.findViewById(R.id.messageSenderName)
            );
                break;
            default:
                throw new RuntimeException("unknown message type");
        }

        return viewHolder;
    }

    @Override
    protected View createView(ViewGroup parent, MessageListItem item) {
        MessageListItemType messageListItemType = item.getType();

        int resId;

        // Name and time rows use fixed layouts; message rows ask the subclass, passing whether the
        // message is the user's own.
        switch (messageListItemType) {
            case Name:
                resId = R.layout.item_message_sender_name;
                break;
            case Time:
                resId = R.layout.item_message_time;
                break;
            case Mine:
            case Others:
                boolean mine = messageListItemType == MessageListItemType.Mine;
                resId = getLayoutResId(mine);
                break;
            default:
                throw new RuntimeException("Unknown message type: " + messageListItemType);
        }

        return LayoutInflater.from(context).inflate(resId, parent, false);
    }

    /**
     * Returns the row layout for a message; it must contain the messageContainer view used in
     * fillView.
     */
    protected abstract int getLayoutResId(boolean mine);
}
