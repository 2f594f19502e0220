/*
 * Binds a list of TCContact objects to item_select_contact rows, showing each contact's name and
 * an avatar drawn by GUIUtils.setContactImage. Rows are identified by userId, and filtering keeps
 * contacts whose name contains the constraint. Checked state is left to the ListView, and the
 * holder's checkbox view is not filled.
 */
package com.pelteza.lolchat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelteza.lolchat.model.TCContact;
import com.pelteza.lolchat.util.BetterBaseAdapter;

import java.util.List;

public class SelectContactAdapter extends BetterBaseAdapter<TCContact, SelectContactAdapter.ViewHolder> {
    private final Context context;

    public SelectContactAdapter(Context context, List<TCContact> objects) {
        super(objects);
        this.context = context;
    }

    @Override
    protected String getId(TCContact data) {
        return data.userId;
    }

    @Override
    protected boolean matches(TCContact data, CharSequence constraint) {
        // Case-sensitive substring match. A contact with a null name throws NullPointerException.
        return data.name.contains(constraint);
    }

    @Override
    protected void fillView(ViewHolder viewHolder, TCContact data) {
        viewHolder.name.setText(data.name);
        GUIUtils.setContactImage(data, context, viewHolder.avatar);
    }

    @Override
    protected ViewHolder createViewHolder(View v, TCContact data) {
        return new ViewHolder(
                v.findViewById(R.id.checkbox),
                (ImageView) v.findViewById(R.id.avatar),
                (TextView) v.findViewById(R.id.name)
        );
    }

    @Override
    protected View createView(ViewGroup parent, TCContact data) {
        return LayoutInflater.from(this.context).inflate(R.layout.item_select_contact, parent, false);
    }

    /**
     * Caches the row's views once per created view. The checkbox is kept only as a plain View.
     */
    public class ViewHolder {
        View checkBox;
        ImageView avatar;
        TextView name;

        public ViewHolder(View checkBox, ImageView avatar, TextView name) {
            this.checkBox = checkBox;
            this.avatar = avatar;
            this.name = name;
        }
    }
}
