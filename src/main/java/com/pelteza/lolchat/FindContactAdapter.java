/*
 * Contact search list whose add button shows friend-request state per user id. Requests in
 * progress and requests already sent both show a disabled button with the approved icon.
 */
package com.pelteza.lolchat;

import android.content.Context;

import com.pelteza.lolchat.model.TCContact;
import com.pelteza.lolchat.pages.BaseContactsAdapter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FindContactAdapter extends BaseContactsAdapter {

  /**
   * Ids are only ever added to sentSet, never removed.
   */
  private final Set<String> sentSet = new HashSet<>();
  private final Set<String> sendingSet = new HashSet<>();

  public FindContactAdapter(Context context, List<TCContact> contents) {
    super(context, contents);
  }

  public void setSending(String userId, boolean isSending) {
    if(isSending) sendingSet.add(userId);
    else sendingSet.remove(userId);
    notifyDataSetChanged();
  }

  public void setSent(String userId) {
    sentSet.add(userId);
    notifyDataSetChanged();
  }

  @Override
  protected void fillView(ViewHolder holder, TCContact contact) {
    super.fillView(holder, contact);
    // Sent is checked before sending, though both states give the same look.
    if(sentSet.contains(contact.userId)) {
      holder.cta.setEnabled(false);
      holder.cta.setImageResource(R.drawable.ic_friending_approved);
    } else if (sendingSet.contains(contact.userId)) {
      holder.cta.setEnabled(false);
      holder.cta.setImageResource(R.drawable.ic_friending_approved);
    } else {
      holder.cta.setImageResource(R.drawable.ic_friending_add);
      holder.cta.setEnabled(true);
    }
  }

  @Override protected int getLayoutResId() {
    return R.layout.item_contact_find;
  }
}
