/*
 * Lets the user pick phone contacts and opens the SMS app with an invite text addressed to all of
 * them. The contact list is loaded once in the background into the saved model, and the adapter
 * reads it through a live view of that model. Selection lives in the model's selectedContacts;
 * view2Model copies check marks from the shown rows into it, and model2View copies them back after
 * loading or filtering. updateStartView shows the start button and count only when something is
 * picked, and tapping start joins the numbers into one smsto: address and closes the screen.
 */
package com.pelteza.lolchat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ForwardingList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.pelteza.lolchat.model.ContactLoader;
import com.pelteza.lolchat.model.ContactNumber;
import com.pelteza.lolchat.model.TCUser;
import com.pelteza.lolchat.util.BaseSavingModelActivity;
import com.pelteza.lolchat.util.analytics.AnalyticsOnClickListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class InviteActivity extends BaseSavingModelActivity<InviteActivity.Data> {
    /**
     * Stands in while allContacts is still null, so the adapter sees an empty list before loading
     * finishes.
     */
    private static final List<ContactNumber> EMPTY = new ArrayList<>();

    private InviteContactAdapter adapter;
    private ListView listView;
    private View start;
    private TextView contactCount;
    private SearchView search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        listView = (ListView) findViewById(R.id.list);
        start = findViewById(R.id.start);
        contactCount = (TextView) findViewById(R.id.contactCount);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        search = (SearchView) findViewById(R.id.search);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // delegate() re-reads the model on every call, so once allContacts is assigned the adapter
        // sees the new list after notifyDataSetChanged, without a new adapter.
        adapter = new InviteContactAdapter(this, new ForwardingList<ContactNumber>() {
            @Override
            protected List<ContactNumber> delegate() {
                return getModel().allContacts == null ? EMPTY : getModel().allContacts;
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The model is updated before the count so the start button reflects the tap that
                // just happened.
                view2Model();
                updateStartView();
            }
        });
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke re-filters the rows by display name. The check marks are then
                // re-applied, since the rows at each position have changed.
                adapter.getFilter().filter(newText, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        model2View();
                    }
                });
                return true;
            }
        });
        // If the model already holds contacts, the load is skipped and only the check marks are
        // re-applied.
        if(getModel().allContacts == null) {
            // Loading runs on a background thread; the continuation runs on the UI thread, and
            // onSuccess skips it if the load failed.
            Task.call(new Callable<List<ContactNumber>>() {
                @Override
                public List<ContactNumber> call() throws Exception {
                    return ContactLoader.loadContacts(InviteActivity.this);
                }
            }, Task.BACKGROUND_EXECUTOR).onSuccess(new Continuation<List<ContactNumber>, Void>() {
                @Override
                public Void then(Task<List<ContactNumber>> listTask) throws Exception {
                    getModel().allContacts = listTask.getResult();
                    // The adapter must be told its data changed, and the check marks restored,
                    // because rows have just appeared.
                    adapter.notifyDataSetChanged();
                    model2View();
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        } else {
            model2View();
        }
        updateStartView();
        start.setOnClickListener(new AnalyticsOnClickListener("invite_invite") {
            @Override
            public void onClickInternal(View v) {
                // Numbers are joined with ';', e.g. selected "555" and "777" give "smsto:555;777",
                // one message to both recipients.
                String numbers = Joiner.on(";").join(Iterables.transform(getModel().selectedContacts, new Function<ContactNumber, String>() {
                    @Override
                    public String apply(ContactNumber input) {
                        return input.number;
                    }
                })) ;
                Uri uri = Uri.parse("smsto:" + numbers);
                Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                String message = getString(R.string.download_lol_chat, TCUser.get().get_alias());
                // The prefilled text is the download_lol_chat string formatted with the current
                // user's alias.
                i.putExtra("sms_body", message);
                startActivity(i);
                // Closing here means returning from the SMS app does not land back on this picker.
                finish();
            }
        });
    }

    private void model2View() {
        // Selection is matched by number string, not by ContactNumber equality, so a row is
        // checked if any selected entry has the same number.
        Set<String> selectedNumbers = Sets.newHashSet(Iterables.transform(getModel().selectedContacts, new Function<ContactNumber, String>() {
            @Override
            public String apply(ContactNumber input) {
                return input.number;
            }
        }));
        // Only the rows currently shown are visited; positions are those of the filtered adapter.
        for(int i = 0; i < listView.getCount(); ++i) {
            ContactNumber item = adapter.getItem(i);
            listView.setItemChecked(i, selectedNumbers.contains(item.number));
        }
    }

    /**
     * Updates selectedContacts from the rows currently shown. Picks hidden by the search filter
     * stay selected.
     */
    private void view2Model() {
        for(int i = 0; i < listView.getCount(); ++i) {
            ContactNumber item = adapter.getItem(i);
            // Each shown row is removed and re-added only when checked, so unchecking drops it and
            // repeated taps do not pile up entries.
            getModel().selectedContacts.remove(item);
            if(listView.isItemChecked(i)) {
                getModel().selectedContacts.add(item);
            }
        }
    }

    private void updateStartView() {
        Data model = getModel();
        int count = model.selectedContacts.size();
        // With zero picks the button is GONE, so the SMS intent can only be built for at least one
        // number.
        start.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        contactCount.setText(Integer.toString(count));
    }

    @Override
    protected Data makeDefaultModel() {
        return new Data();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_invite, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The action bar's up arrow behaves like the back key.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Serializable so the base activity can save it; selectedContacts is final and changed in
     * place, never replaced.
     */
    public static class Data implements Serializable {
        private static final long serialVersionUID = -7826467307439031780L;
        /** These are what needs to be saved. */
        public final List<ContactNumber> selectedContacts = new ArrayList<>();
        /**
         * Null means not loaded yet; both the adapter's delegate and onCreate test for it.
         */
        public List<ContactNumber> allContacts = null;
    }
}
