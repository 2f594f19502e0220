package com.pelteza.lolchat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.Digits;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.DigitsSession;
import com.pelteza.lolchat.model.ContactLoader;
import com.pelteza.lolchat.model.TCUser;
import com.pelteza.lolchat.service.FirebaseChatService;
import com.pelteza.lolchat.util.CountryCodeUtil;
import com.pelteza.lolchat.util.analytics.AnalyticsOnClickListener;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Phone sign-in. Digits verifies the number; then the Parse user named by the normalised
 * international number is logged in, or signed up when there is none.
 */
public class WelcomeActivity extends BaseActivity {
    private EditText phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        phoneNumber = (EditText) findViewById(R.id.phoneNumber);
        findViewById(R.id.signIn).setOnClickListener(new AnalyticsOnClickListener("welcome_sign_in") {
            @Override
            public void onClickInternal(View v) {
                String number = phoneNumber.getText().toString().trim();
                if (TextUtils.isEmpty(number)) {
                    Toast.makeText(WelcomeActivity.this, R.string.phone_number_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                Digits.authenticate(new AuthCallback() {
                    @Override
                    public void success(DigitsSession session, String verifiedNumber) {
                        logIn(session, verifiedNumber);
                    }

                    @Override
                    public void failure(DigitsException exception) {
                        Toast.makeText(WelcomeActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }, "+" + ContactLoader.normNumber(WelcomeActivity.this, number));
            }
        });
    }

    /**
     * The Digits user id is stable for a number, so it serves as the Parse password. A returning
     * user keeps its onboarding status.
     */
    private void logIn(DigitsSession session, String verifiedNumber) {
        final String intPhoneNumber = ContactLoader.normNumber(this, verifiedNumber);
        final CountryCodeUtil.PhoneNumber split = CountryCodeUtil.split(intPhoneNumber);
        final String password = String.valueOf(session.getId());
        final ProgressDialog dlg = ProgressDialog.show(this, null, getString(R.string.signing_in), true, false);

        ParseUser.logInInBackground(intPhoneNumber, password).continueWithTask(new Continuation<ParseUser, Task<Void>>() {
            @Override
            public Task<Void> then(Task<ParseUser> task) throws Exception {
                boolean isNew = task.isFaulted();
                // Only "no such user" leads to a sign-up; any other fault is reported.
                if (isNew && !(task.getError() instanceof ParseException
                        && ((ParseException) task.getError()).getCode() == ParseException.OBJECT_NOT_FOUND)) {
                    return Task.forError(task.getError());
                }
                TCUser user = isNew ? new TCUser() : (TCUser) task.getResult();
                user.set_phone(split.number);
                user.set_intPhoneNumber(intPhoneNumber);
                user.set_countryCode(split.countryCode);
                if (user.get_onboardingStatus() == 0) {
                    user.set_onboardingStatus(TCUser.TCOnboardingStatusValidatedPhoneNumber);
                }
                if (!isNew) {
                    return user.saveInBackground();
                }
                user.setUsername(intPhoneNumber);
                user.setPassword(password);
                return user.signUpInBackground();
            }
        }).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                dlg.dismiss();
                if (task.isFaulted()) {
                    Toast.makeText(WelcomeActivity.this, task.getError().getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    onSignedIn();
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private void onSignedIn() {
        String userId = TCUser.getId();
        ChatApp.getInstance().getModel().buildSessionModels(userId);
        ChatApp.getInstance().getMixPanel().identify(userId);
        FirebaseChatService.INSTANCE.authenticate();
        if (!RegiserUtil.showRegisterScreenIfRequired(this)) {
            finish();
            startActivity(new Intent(this, HomeActivity.class));
        }
    }
}
