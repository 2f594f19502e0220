/*
 * Lets the user pick chat members from a multi-choice contact list, editing a Data model that
 * holds an isNew flag and a userId-to-name map. The list shows every contact except the current
 * user, and it is refilled whenever ContactManager posts on its Guava event bus. modelToView
 * checks rows already in the map. Each click rewrites the listed contacts' entries from the
 * checked rows and refreshes the member count. A new group finishes through the Start button,
 * shown once at least one member is chosen. An edit finishes through the Done action.
 */
package com.pelteza.lolchat;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.eventbus.Subscribe;
import com.pelteza.lolchat.model.AppModel;
import com.pelteza.lolchat.model.ContactManager;
import com.pelteza.lolchat.model.TCContact;
import com.pelteza.lolchat.model.TCUser;
import com.pelteza.lolchat.util.BaseSavingModelActivity;
import com.pelteza.lolchat.util.analytics.AnalyticsOnClickListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectContactsActivity extends BaseSavingModelActivity<SelectContactsActivity.Data> {
    private static final String TAG = SelectContactsActivity.class.getSimpleName();
    private ListView listView;
    private SelectContactAdapter adapter;
    private TextView contactCount;
    private View start;
    /**
     * The adapter keeps this same list object. rebuildContactList must therefore refill it in
     * place rather than assign a new list.
     */
    private List<TCContact> uiContactList = new ArrayList<>();
    private ContactManager contactManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contacts);

        // Fills the list before the adapter is created over it.
        rebuildContactList();
        listView = (ListView) findViewById(R.id.list);
        start = findViewById(R.id.start);
        this.contactCount = (TextView) findViewById(R.id.contactCount);
        // Multiple choice lets each row keep its own checked flag, which viewToModel reads row by
        // row.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean checked = listView.isItemChecked(position);
                Log.i(TAG, "Checked=" + checked);

                // Rebuilds the listed contacts' part of the member map from the checked rows, then
                // refreshes the Start button and the count.
                viewToModel();
                updateStartView();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (getModel().isNew) {
            setTitle(R.string.new_group_chat);
        } else {
            setTitle(R.string.edit_members);
        }

        start.setOnClickListener(new AnalyticsOnClickListener("select_contact_start") {
            @Override
            public void onClickInternal(View v) {
                finishWithModel();
            }
        });

        adapter = new SelectContactAdapter(this, uiContactList);
        listView.setAdapter(adapter);

        contactManager = ChatApp.getInstance().getModel().getContactManager();
        // Registration comes after the adapter is set, because onContactChange uses it. onDestroy
        // unregisters.
        contactManager.getEventBus().register(this);
        modelToView();
        updateStartView();
    }

    /**
     * Guava calls this for ContactManager events posted on that bus. The list is refilled in
     * place, then the adapter redraws.
     */
    @Subscribe
    public void onContactChange(ContactManager contactManager) {
        rebuildContactList();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        contactManager.getEventBus().unregister(this);
    }

    private void rebuildContactList() {
        AppModel model = ChatApp.getInstance().getModel();
        ContactManager contactManager = model.getContactManager();

        uiContactList.clear();

        for (TCContact tcContact : contactManager.getContactList()) {
            // Skips the signed-in user's own contact by comparing objectId with userId.
            // TextUtils.equals treats two nulls as equal.
            if (!TextUtils.equals(TCUser.get().getObjectId(), tcContact.userId)) {
                uiContactList.add(tcContact);
            }
        }
    }

    private void modelToView() {
        Data data = getModel();
        HashMap<String, String> members = data.members;
        for (int i = 0; i < adapter.getCount(); i++) {
            TCContact contact = adapter.getItem(i);
            // Membership is looked up by userId, the key that viewToModel writes.
            boolean checked = members.containsKey(contact.userId);
            listView.setItemChecked(i, checked);
        }
    }

    private void updateStartView() {
        Data data = getModel();
        HashMap<String, String> members = data.members;

        int numContacts = members.size();

        // Example: a new group with 2 members shows Start and the count "2". When editing (isNew
        // false), Start stays hidden whatever the count, and only the count changes.
        this.start.setVisibility(numContacts > 0 && data.isNew ? View.VISIBLE : View.GONE);
        this.contactCount.setText(Integer.toString(numContacts));
    }

    private void viewToModel() {
        HashMap<String, String> members = getModel().members;
        // Only members with a row in the list are cleared first, so a member missing from the
        // contact list is kept.
        for (TCContact contact : uiContactList) {
            members.remove(contact.userId);
        }
        // Example: members {A, X}, the list shows A and B, and rows A and B are checked. Removing
        // the listed ids leaves {X}, and adding the checked rows gives {A, B, X}.
        for (int i = 0; i < listView.getCount(); i++) {
            if (listView.isItemChecked(i)) {
                Object item = listView.getItemAtPosition(i);
                if (item instanceof TCContact) {
                    TCContact contact = (TCContact) item;
                    members.put(contact.userId, contact.name);
                }
            }
        }
    }

    @Override
    protected Data makeDefaultModel() {
        // A fresh model is a new group with no members.
        return new Data(true, new HashMap<String, String>());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_select_contacts, menu);
        // A new group finishes through the Start button instead, so Done is hidden.
        if (getModel().isNew) {
            menu.findItem(R.id.action_done).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean ret;
        if (id == R.id.action_done) {
            finishWithModel();
            ret = true;
        } else if (id == android.R.id.home) {
            // Home goes through onBackPressed, so it takes the same path as the back key rather
            // than calling finish() directly.
            onBackPressed();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * The model passed around by the base activity. equals and hashCode compare isNew and the
     * member map by value, so two instances with the same flag and entries are equal.
     */
    public static class Data implements Serializable {
        private static final long serialVersionUID = 7918064558545363996L;
        boolean isNew;
        HashMap<String, String> members;

        public Data(boolean isNew, HashMap<String, String> members) {
            this.isNew = isNew;
            this.members = members;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Data data = (Data) o;

            if (isNew != data.isNew) return false;
            if (members != null ? !members.equals(data.members) : data.members != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals, keeping equal objects' hashes equal.
            int result = (isNew ? 1 : 0);
            result = 31 * result + (members != null ? members.hashCode() : 0);
            return result;
        }
    }
}
