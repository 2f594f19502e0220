/*
 * Shows phone contacts as list rows with a name line and a "type number" line, and filters them by
 * display name. Rows are keyed by their phone number, and views are inflated from
 * item_phone_contact and bound through a small holder of the checkbox and two text views.
 */
package com.pelteza.lolchat;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelteza.lolchat.model.ContactNumber;
import com.pelteza.lolchat.util.BetterBaseAdapter;

import java.util.List;

public class InviteContactAdapter extends BetterBaseAdapter<ContactNumber, InviteContactAdapter.ViewHolder> {
    private final Context context;

    public InviteContactAdapter(Context context, List<ContactNumber> items) {
        super(items);
        this.context = context;
    }

    @Override
    protected String getId(ContactNumber data) {
        return data.number;
    }

    @Override
    protected boolean matches(ContactNumber data, CharSequence query) {
        // An empty or null query matches every row; otherwise the match is case-insensitive on
        // display name, so "ann" matches "Joanne".
        return TextUtils.isEmpty(query) || data.displayName.toLowerCase().contains(query.toString().toLowerCase());
    }

    @Override
    protected void fillView(ViewHolder viewHolder, ContactNumber item) {
        viewHolder.name.setText(item.displayName);
        // The second line is the number's type label from resources, a space, then the number
        // itself.
        viewHolder.number.setText(item.getTypeString(context.getResources()) + " " + item.number);
    }

    @Override
    protected ViewHolder createViewHolder(View view, ContactNumber item) {
        // The checkbox is kept as a plain View; the list's choice mode drives its checked state.
        return new ViewHolder(view.findViewById(R.id.checkbox), (TextView)view.findViewById(R.id.name), (TextView)view.findViewById(R.id.number));
    }

    @Override
    protected View createView(ViewGroup parent, ContactNumber item) {
        return LayoutInflater.from(context).inflate(R.layout.item_phone_contact, parent, false);
    }

    public class ViewHolder {
        View checkBox;
        TextView name;
        TextView number;

        public ViewHolder(View checkBox, TextView name, TextView number) {
            this.checkBox = checkBox;
            this.name = name;
            this.number = number;
        }
    }
}
