// Stand-in for com.digits.sdk.android.AuthCallback (Digits phone sign-in result callback).
package com.digits.sdk.android;

public interface AuthCallback {
    void success(DigitsSession session, String phoneNumber);

    void failure(DigitsException exception);
}
