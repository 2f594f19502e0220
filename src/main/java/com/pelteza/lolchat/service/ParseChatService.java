package com.pelteza.lolchat.service;

import android.content.Context;

import bolts.Continuation;
import bolts.Task;

import com.pelteza.lolchat.model.TCException;
import com.pelteza.lolchat.model.TCFriendRequest;
import com.pelteza.lolchat.model.TCUser;
import com.parse.ParseQuery;

import java.util.Arrays;
import java.util.List;

/**
 * Friend requests kept on Parse.
 */
public class ParseChatService {

    /**
     * Saves a pending request from the current user to user. Fails with a TCException when a
     * request between the two exists already, in either direction and in any state.
     */
    public static Task<Void> sendFriendRequest(Context context, final TCUser user) {
        final TCUser me = TCUser.get();
        return ParseQuery.or(Arrays.asList(
                ParseQuery.getQuery(TCFriendRequest.class).whereEqualTo(TCFriendRequest.KEY_requestor, me).whereEqualTo(TCFriendRequest.KEY_requested, user),
                ParseQuery.getQuery(TCFriendRequest.class).whereEqualTo(TCFriendRequest.KEY_requestor, user).whereEqualTo(TCFriendRequest.KEY_requested, me)
                )).countInBackground().onSuccessTask(new Continuation<Integer, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Integer> task) throws Exception {
                if (task.getResult() > 0) {
                    return Task.forError(new TCException(TCException.ErrorType.FriendRequestExists));
                }
                TCFriendRequest request = new TCFriendRequest();
                request.set_requestor(me);
                request.set_requested(user);
                request.set_state(TCFriendRequest.FriendRequestStatusPending);
                return request.saveInBackground();
            }
        });
    }

    /**
     * Pending requests to the current user, newest first, each with its requestor fetched.
     */
    public static Task<List<TCFriendRequest>> getFriendRequests() {
        return ParseQuery.getQuery(TCFriendRequest.class)
                .whereEqualTo(TCFriendRequest.KEY_requested, TCUser.get())
                .whereEqualTo(TCFriendRequest.KEY_state, TCFriendRequest.FriendRequestStatusPending)
                .include(TCFriendRequest.KEY_requestor)
                .orderByDescending("createdAt")
                .findInBackground();
    }
}
