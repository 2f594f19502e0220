/*
 * Lists friend requests loaded through ParseChatService and lets the user accept or deny each one.
 * On creation it loads the requests behind a progress dialog, builds a FriendRequestAdapter from
 * them, and wires the adapter's accept and deny callbacks to the two action methods. Each action
 * marks its row ongoing and runs a Parse save or delete in the background. Then, on the UI thread,
 * it clears the ongoing mark and either records the finished action or shows an error toast.
 */
package com.pelteza.lolchat;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.google.common.base.Function;
import com.pelteza.lolchat.model.TCFriendRequest;
import com.pelteza.lolchat.service.ParseChatService;
import com.pelteza.lolchat.util.LiveActivityContinuation;

import java.util.List;

public class FriendRequestsActivity extends BaseActivity {
    ListView list;

    private FriendRequestAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_requests);
        list = (ListView) findViewById(R.id.list);
        // The empty view shows whenever the list has no adapter or no rows, including before the
        // load finishes.
        list.setEmptyView(findViewById(android.R.id.empty));


        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The dialog is dismissed in continueWith whether the load succeeded or failed; a failed
        // load shows no message.
        final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.loading));
        ParseChatService.getFriendRequests().onSuccess(new LiveActivityContinuation<List<TCFriendRequest>, Void>(this) {
            @Override
            public Void okThen(Task<List<TCFriendRequest>> task) throws Exception {
                List<TCFriendRequest> result = task.getResult();
                saveData(result);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                dialog.dismiss();
                return null;
            }
        });
    }

    private void saveData(List<TCFriendRequest> result) {
        // A fresh adapter starts with empty ongoing and complete maps, so no row starts out
        // locked.
        adapter = new FriendRequestAdapter(this, result);
        list.setAdapter(adapter);
        adapter.setOnAcceptClickListener(new Function<TCFriendRequest, Void>() {
            @Override
            public Void apply(TCFriendRequest input) {
                acceptFriendRequest(input);
                return null;
            }
        });
        adapter.setOnDenyClickListener(new Function<TCFriendRequest, Void>() {
            @Override
            public Void apply(TCFriendRequest input) {
                denyFriendRequest(input);
                return null;
            }
        });
    }

    /**
     * Denying deletes the request object. The row is marked denied once the delete succeeds.
     */
    private void denyFriendRequest(final TCFriendRequest input) {
        final String friendRequestId = input.getObjectId();

        // Marking the row ongoing first disables both buttons at once, so a second tap cannot
        // start another delete while this one runs.
        adapter.setOngoingAction(friendRequestId, FriendRequestAdapter.Action.Deny);
        input.deleteInBackground().continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                // The ongoing mark is cleared before the result is checked. After that, only a
                // complete mark, if one is set, decides the button state.
                adapter.setOngoingAction(friendRequestId, null);
                // A failed delete leaves the request to be acted on again.
                if (task.isFaulted()) {
                    Toast.makeText(FriendRequestsActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    return null;
                }
                // On success the row stays in the list, locked with the denied icon; it is not
                // removed from the adapter.
                adapter.setCompleteAction(friendRequestId, FriendRequestAdapter.Action.Deny);
                Toast.makeText(FriendRequestsActivity.this, R.string.denied, Toast.LENGTH_SHORT).show();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private void acceptFriendRequest(final TCFriendRequest input) {
        // Accepting is an update rather than a delete: the state and mod fields are set on the
        // object in memory, and then the whole object is saved.
        input.set_state("accepted");
        input.set_mod("yes");
        final String friendRequestId = input.getObjectId();
        // As with deny, the ongoing mark disables both buttons so the save cannot be started
        // twice.
        adapter.setOngoingAction(friendRequestId, FriendRequestAdapter.Action.Accept);
        input.saveInBackground().continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) throws Exception {
                adapter.setOngoingAction(friendRequestId, null);
                // A failed save leaves the request to be acted on again.
                if (task.isFaulted()) {
                    Toast.makeText(FriendRequestsActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    return null;
                }
                adapter.setCompleteAction(friendRequestId, FriendRequestAdapter.Action.Accept);
                Toast.makeText(FriendRequestsActivity.this, R.string.accepted, Toast.LENGTH_SHORT).show();
                // Asks the shared contact manager to load again after a successful save.
                // FindFriendActivity consults the same manager to hide users who are already
                // contacts.
                ChatApp.getInstance().getModel().getContactManager().load();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_friend_requests, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the screen rather than navigating elsewhere.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
