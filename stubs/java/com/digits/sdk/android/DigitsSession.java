// Stand-in for com.digits.sdk.android.DigitsSession (a verified Digits sign-in; its id is the Digits user id).
package com.digits.sdk.android;

public class DigitsSession {
    private final long id;

    public DigitsSession(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
