// Stand-in for com.digits.sdk.android.Digits (Digits phone sign-in, a Fabric kit; no registry serves it).
// A plain stand-in of the sign-in service: a number with at least one digit counts as verified and
// is called back on the main thread with a session whose id is stable for that number, as the real
// service's user id is; a number without digits is refused.
package com.digits.sdk.android;

import android.os.Handler;
import android.os.Looper;

import io.fabric.sdk.android.Kit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Digits extends Kit {

    public static void authenticate(final AuthCallback callback, final String phoneNumber) {
        final String digits = phoneNumber.replaceAll("[^0-9]", "");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (digits.isEmpty()) {
                    callback.failure(new DigitsException("Invalid phone number"));
                } else {
                    long id = UUID.nameUUIDFromBytes(digits.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() & Long.MAX_VALUE;
                    callback.success(new DigitsSession(id), phoneNumber.trim());
                }
            }
        });
    }
}
