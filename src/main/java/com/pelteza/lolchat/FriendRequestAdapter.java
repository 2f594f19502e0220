/*
 * Binds friend requests to list rows that show the requestor's name and avatar, plus accept and
 * deny buttons. Click handlers forward the bound request to listeners set by the owning screen.
 * Two maps keyed by request object id record which action is in flight and which has finished. The
 * owner calls setOngoingAction and setCompleteAction as its background work progresses, and each
 * call refreshes the list so fillView redraws the buttons from those maps.
 */
package com.pelteza.lolchat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.pelteza.lolchat.model.TCFriendRequest;
import com.pelteza.lolchat.model.TCUser;
import com.pelteza.lolchat.util.BetterBaseAdapter;
import com.pelteza.lolchat.util.analytics.AnalyticsOnClickListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendRequestAdapter extends BetterBaseAdapter<TCFriendRequest, FriendRequestAdapter.ViewHolder> {
    public static class ViewHolder {
        ImageView image;
        TextView name;
        ImageView accept;
        ImageView deny;
    }

    public enum Action {
        Accept, Deny;
    }

    protected final Context context;
    private Function<TCFriendRequest, Void> onAcceptClickListener;
    private Function<TCFriendRequest, Void> onDenyClickListener;

    /**
     * Callers clear a flag by putting null. That leaves the key present, but get then returns
     * null, which fillView treats the same as no action.
     */
    private final Map<String, Action> ongoingActions = new HashMap<>();
    /**
     * Entries are never removed, so a completed request stays locked for the adapter's lifetime.
     */
    private final Map<String, Action> completeActions = new HashMap<>();

    public FriendRequestAdapter(Context context, List<TCFriendRequest> contents) {
        super(contents);
        this.context = context;
    }

    public void setOngoingAction(String friendRequestId, Action action) {
        ongoingActions.put(friendRequestId, action);
        notifyDataSetChanged();
    }

    public void setCompleteAction(String friendRequestId, Action action) {
        completeActions.put(friendRequestId, action);
        notifyDataSetChanged();
    }

    @Override
    protected String getId(TCFriendRequest data) {
        return data.getObjectId();
    }

    @Override
    protected boolean matches(TCFriendRequest data, CharSequence constraint) {
        // Accepts every request for any constraint.
        return true;
    }

    @Override
    protected void fillView(ViewHolder holder, final TCFriendRequest item) {
        TCUser requestor = item.get_requestor();

        holder.name.setText(requestor.getFullName());

        GUIUtils.setContactImageWithUrlAndName(requestor.getProfileURL(), requestor.getFullName(), context, holder.image);

        // Listeners are set on every bind because rows are reused. The new listener captures the
        // item bound now, so a click acts on the request currently shown in the row.
        holder.accept.setOnClickListener(new AnalyticsOnClickListener("friend_request_accept") {
            @Override
            public void onClickInternal(View v) {
                // A click before the owner sets a listener does nothing here.
                if (onAcceptClickListener != null) {
                    onAcceptClickListener.apply(item);
                }
            }
        });
        holder.deny.setOnClickListener(new AnalyticsOnClickListener("friend_request_deny") {
            @Override
            public void onClickInternal(View v) {
                if (onDenyClickListener != null) {
                    onDenyClickListener.apply(item);
                }
            }
        });


        String requestId = item.getObjectId();
        Action ongoingAction = ongoingActions.get(requestId);
        Action completeAction = completeActions.get(requestId);
        // Once a request has an ongoing or finished action, both buttons stay disabled. A request
        // can therefore be acted on only once per adapter, unless the action fails.
        boolean hasOngoingOrCompleteAction = ongoingAction != null || completeAction != null;

        holder.accept.setEnabled(!hasOngoingOrCompleteAction);
        holder.deny.setEnabled(!hasOngoingOrCompleteAction);

        // An Accept that is either ongoing or complete shows the approved icon. For example, an
        // accept whose save is still running already looks approved, while both buttons are
        // disabled.
        holder.accept.setImageResource(ongoingAction == Action.Accept ? R.drawable.ic_friending_approved :
                completeAction == Action.Accept ? R.drawable.ic_friending_approved :
                        R.drawable.ic_friending_approve);
        // Deny follows the same rule: an ongoing or finished deny shows the denied icon, and
        // anything else shows the plain deny icon.
        holder.deny.setImageResource(ongoingAction == Action.Deny ? R.drawable.ic_friending_denied :
                completeAction == Action.Deny ? R.drawable.ic_friending_denied :
                        R.drawable.ic_friending_deny);
    }

    public void setOnAcceptClickListener(Function<TCFriendRequest, Void> onAcceptClickListener) {
        this.onAcceptClickListener = onAcceptClickListener;
    }

    public void setOnDenyClickListener(Function<TCFriendRequest, Void> onDenyClickListener) {
        this.onDenyClickListener = onDenyClickListener;
    }

    /**
     * Caches the four child views of an item_friend_request row so fillView can set them directly.
     */
    @Override
    protected ViewHolder createViewHolder(View convertView, TCFriendRequest data) {
        ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) convertView.findViewById(R.id.thumbnail);
        holder.name = (TextView) convertView.findViewById(R.id.name);
        holder.accept = (ImageView) convertView.findViewById(R.id.accept);
        holder.deny = (ImageView) convertView.findViewById(R.id.deny);
        return holder;
    }

    @Override
    protected View createView(ViewGroup parent, TCFriendRequest item) {
        // attachToRoot is false because the ListView adds the row to itself.
        return LayoutInflater.from(context).inflate(R.layout.item_friend_request, parent, false);
    }
}
