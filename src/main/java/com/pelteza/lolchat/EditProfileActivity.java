package com.pelteza.lolchat;

import android.os.Bundle;

/**
 * Hosts EditProfileFragment (declared in the layout) and closes once the profile is saved.
 */
public class EditProfileActivity extends BaseActivity implements BaseEditProfileFragment.IListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
    }

    @Override
    public void onProfileSaved() {
        finish();
    }
}
