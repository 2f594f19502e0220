/*
 * Typed accessors over a Parse object stored under the TCFriendRequest class: two user pointers
 * (the requesting and the requested user) and two string fields, each read and written under its
 * KEY_ constant.
 */
package com.pelteza.lolchat.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("TCFriendRequest")
public class TCFriendRequest extends ParseObject {
    /**
     * Values meant for the state field; set_state accepts any string, so nothing here limits it to
     * these two.
     */
    public static final String FriendRequestStatusPending = "pending";
    public static final String FriendRequestStatusAccepted = "accepted";

    public static final String KEY_requestor = "requestor";

    /**
     * The cast to TCUser holds only if the stored user object is a TCUser instance.
     */
    public TCUser get_requestor() {
        return (TCUser)getParseUser(KEY_requestor);
    }

    public void set_requestor(TCUser val) {put(KEY_requestor, val);}

    public static final String KEY_requested = "requested";

    public TCUser get_requested() {
        return (TCUser)getParseUser(KEY_requested);
    }

    public void set_requested(TCUser val) {put(KEY_requested, val);}

    public static final String KEY_state = "state";

    public String get_state() {
        return getString(KEY_state);
    }

    public void set_state(String val) {put(KEY_state, val);}

    public static final String KEY_mod = "mod";

    public String get_mod() {
        return getString(KEY_mod);
    }

    public void set_mod(String val) {put(KEY_mod, val);}


}
