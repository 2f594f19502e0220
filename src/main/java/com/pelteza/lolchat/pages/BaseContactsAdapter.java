/*
 * Shared row binding for contact lists: a subclass supplies only a layout id, and this class
 * inflates it, finds a thumbnail, a name and an action icon in it, and fills them from a
 * TCContact. Rows are keyed by userId and matched by name. A click on the action icon goes through
 * onCTAButtonClick to the one listener set with setOnCTAClickListener, which is read at click time
 * and so can be set or replaced after rows exist.
 */
package com.pelteza.lolchat.pages;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.pelteza.lolchat.GUIUtils;
import com.pelteza.lolchat.R;
import com.pelteza.lolchat.model.TCContact;
import com.pelteza.lolchat.model.TCUser;
import com.pelteza.lolchat.util.BetterBaseAdapter;

import java.util.List;

public abstract class BaseContactsAdapter extends BetterBaseAdapter<TCContact, BaseContactsAdapter.ViewHolder> {

    protected final Context context;
    private Function<TCContact,Void> onCTAClickListener;

    public BaseContactsAdapter(Context context, List<TCContact> contents) {
        super(contents);
        this.context = context;
    }

    @Override
    protected String getId(TCContact data) {
        return data.userId;
    }

    @Override
    protected boolean matches(TCContact data, CharSequence query) {
        // String.contains is literal and case-sensitive, so the query "ann" does not match the
        // name "Ann".
        return data.name.contains(query);
    }

    @Override
    protected void fillView(ViewHolder viewHolder, final TCContact item) {
        // set name, image
        viewHolder.name.setText(item.name);
        GUIUtils.setContactImage(item, context, viewHolder.image);

        // CTA
        String myUserId = TCUser.get().getObjectId();
        String peerUserId = item.userId;
        // The action is hidden on the row whose userId equals the signed-in user's id;
        // TextUtils.equals treats two nulls as equal, so it is hidden then too.
        viewHolder.cta.setVisibility(TextUtils.equals(myUserId, peerUserId) ? View.GONE : View.VISIBLE);

        // A new listener is attached on every fill, so a row filled again for another contact acts
        // on its current item.
        viewHolder.cta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCTAButtonClick(item);
            }
        });
    }

    public void setOnCTAClickListener(Function<TCContact, Void> onCTAClickListener) {
        this.onCTAClickListener = onCTAClickListener;
    }

    protected final void onCTAButtonClick(TCContact item) {
        // With no listener set the click does nothing; the Void result is ignored.
        if (this.onCTAClickListener != null) this.onCTAClickListener.apply(item);
    }

    @Override
    protected ViewHolder createViewHolder(View view, TCContact item) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.image = (ImageView) view.findViewById(R.id.thumbnail);
        viewHolder.name = (TextView) view.findViewById(R.id.name);
        viewHolder.cta = (ImageView) view.findViewById(R.id.cta);
        return viewHolder;
    }

    @Override
    protected View createView(ViewGroup parent, TCContact item) {
        return LayoutInflater.from(context).inflate(getLayoutResId(), parent, false);
    }

    protected abstract int getLayoutResId();

    public static class ViewHolder {
        public ImageView image;
        public TextView name;
        public ImageView cta;
    }
}
