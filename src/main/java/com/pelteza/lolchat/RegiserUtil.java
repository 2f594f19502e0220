/*
 * Sends the user to the welcome screen when no TCUser is stored, or to profile creation when
 * onboarding is not completed, and finishes the calling activity in both cases. Returns true when
 * it redirected, so the caller can stop its own setup.
 */
package com.pelteza.lolchat;

import android.app.Activity;
import android.content.Intent;

import com.pelteza.lolchat.model.TCUser;

public class RegiserUtil {
    /**
     * Returns true after finishing the caller and opening Welcome (no user) or CreateProfile
     * (onboarding not completed).
     */
    public static boolean showRegisterScreenIfRequired(Activity context) {
        boolean redirectedToRegister = false;
        TCUser user = TCUser.get();
        if (user == null) {
            // finish() only marks the activity to close, so the startActivity call that follows
            // still runs from it.
            context.finish();
            context.startActivity(new Intent(context, WelcomeActivity.class));
            redirectedToRegister = true;
        } else if (user.get_onboardingStatus() != TCUser.TCOnboardingStatusCompleted) {
            context.finish();
            context.startActivity(new Intent(context, CreateProfileActivity.class));
            redirectedToRegister = true;
        }
        return redirectedToRegister;
    }
}
