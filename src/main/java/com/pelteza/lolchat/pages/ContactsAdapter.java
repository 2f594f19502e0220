/*
 * Contact rows that use item_contact and never show the action icon.
 */
package com.pelteza.lolchat.pages;

import android.content.Context;
import android.view.View;

import com.pelteza.lolchat.R;
import com.pelteza.lolchat.model.TCContact;

import java.util.List;

public class ContactsAdapter extends BaseContactsAdapter {
    public ContactsAdapter(Context context, List<TCContact> contents) {
        super(context, contents);
    }

    @Override
    protected void fillView(BaseContactsAdapter.ViewHolder viewHolder, TCContact item) {
        super.fillView(viewHolder, item);
        // Runs after the base fill, which may have made the icon visible, so the icon always ends
        // hidden.
        viewHolder.cta.setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.item_contact;
    }
}
