/*
 * Lets the user search for other users by name and send them friend requests. Submitting a query
 * runs one Parse OR query over first name, last name and alias behind a progress dialog. On
 * success the hits are filtered into contacts for a new FindContactAdapter. Tapping a row's
 * call-to-action button sends a request for that user id, and the adapter's sending and sent flags
 * drive the row while the fetch and send run in the background. The adapter field is replaced on
 * every search, so a send callback updates whichever adapter is current when it finishes.
 */
package com.pelteza.lolchat;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.pelteza.lolchat.model.ContactManager;
import com.pelteza.lolchat.model.TCContact;
import com.pelteza.lolchat.model.TCException;
import com.pelteza.lolchat.model.TCUser;
import com.pelteza.lolchat.service.ParseChatService;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class FindFriendActivity extends BaseActivity {
    private static final String TAG = FindFriendActivity.class.getSimpleName();

    ListView list;
    SearchView search;
    /**
     * Recreated by each successful search in setUsers; null until the first search completes, so
     * sendFriendRequest can only be reached after one.
     */
    private FindContactAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_friend);

        list = (ListView) findViewById(R.id.list);
        search = (SearchView) findViewById(R.id.search);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Only a submit starts a search. Returning false from onQueryTextChange leaves typing to
        // the SearchView, so no query runs per keystroke.
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                findFriend(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }

    private void findFriend(String query) {
        // whereContains matches a substring, so "ann" finds "Joanna" or "Hanna" in any of the
        // three fields; ParseQuery.or returns users that match at least one of them.
        final ParseQuery<ParseUser> finalQuery = ParseQuery.or(Arrays.asList(
                TCUser.getQuery().whereContains("firstName", query),
                TCUser.getQuery().whereContains("lastName", query),
                TCUser.getQuery().whereContains("alias", query)));


        // The background callback holds only a weak reference, so a pending search does not keep a
        // closed activity alive. If the activity has been collected or is finishing, the results
        // are dropped.
        final WeakReference<FindFriendActivity> thizRef = new WeakReference<>(this);
        // The dialog is dismissed in the continueWith step, which runs whether the search
        // succeeded, failed or had its results dropped.
        final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.searching));
        finalQuery.findInBackground().onSuccess(new Continuation<List<ParseUser>, Void>() {
            @Override
            public Void then(Task<List<ParseUser>> task) throws Exception {
                List<ParseUser> result = task.getResult();
                final FindFriendActivity thiz = thizRef.get();
                if (thiz != null && !thiz.isFinishing()) {
                    thiz.setUsers(result);
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                dialog.dismiss();
                // A fault here comes either from the query itself or from an exception thrown in
                // setUsers, because onSuccess skips its body and passes errors through to this
                // step.
                if (task.isFaulted()) {
                    Toast.makeText(FindFriendActivity.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
                return null;
            }
        });
    }

    private void setUsers(List<ParseUser> result) {
        // Lists.newArrayList copies the lazy filter-and-transform view once. The self check and
        // the existing-contact check therefore run here, against the contact list as it stands at
        // this moment.
        List<TCContact> tcContacts = Lists.newArrayList(Iterables.transform(Iterables.filter(result, new Predicate<ParseUser>() {
            @Override
            public boolean apply(ParseUser user) {
                ContactManager contactManager = ChatApp.getInstance().getModel().getContactManager();
                String userId = user.getObjectId();

                return !TextUtils.equals(userId, TCUser.get().getObjectId())//Not ourselves
                        && contactManager.getContact(userId) == null;//not already a contact
            }
        }), new Function<ParseUser, TCContact>() {
            public TCContact apply(ParseUser from) {
                // Each result is cast to TCUser, so the query must yield TCUser instances for this
                // to succeed.
                return ((TCUser) from).toContact();
            }
        }));

        adapter = new FindContactAdapter(this, tcContacts);
        list.setAdapter(adapter);

        // The call-to-action handler passes on only the user id; sendFriendRequest fetches the
        // user again by that id.
        adapter.setOnCTAClickListener(new Function<TCContact, Void>() {
            @Override
            public Void apply(TCContact input) {
                sendFriendRequest(input.userId);
                return null;
            }
        });
    }

    /**
     * Marks the row as sending first, then refetches the user by id so ParseChatService gets a
     * TCUser. onSuccessTask skips the send if the fetch fails, and the final UI-thread step clears
     * the sending flag in every case.
     */
    private void sendFriendRequest(final String userId) {
        adapter.setSending(userId, true);
        TCUser.getQuery().getInBackground(userId).onSuccessTask(new Continuation<ParseUser, Task<Void>>() {
            @Override
            public Task<Void> then(Task<ParseUser> task) throws Exception {
                return ParseChatService.sendFriendRequest(FindFriendActivity.this, (TCUser) task.getResult());
            }
        }).continueWith(new Continuation<Void, Void>() {

            @Override
            public Void then(Task<Void> task) throws Exception {
                adapter.setSending(userId, false);

                // A failure in either the fetch or the send is logged. A request that already
                // exists marks the row sent with the already-sent message; any other failure leaves
                // the row to be tried again.
                if (task.isFaulted()) {
                    Exception e = task.getError();
                    Log.e(TAG, "", e);
                    if (e instanceof TCException) {
                        adapter.setSent(userId);
                        Toast.makeText(FindFriendActivity.this, R.string.already_sent, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(FindFriendActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    adapter.setSent(userId);
                    Toast.makeText(FindFriendActivity.this, R.string.sent, Toast.LENGTH_SHORT).show();
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_find_friend, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow simply finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
