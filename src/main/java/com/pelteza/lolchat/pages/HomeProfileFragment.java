/*
 * Shows the signed-in user's first name, last name, alias and avatar, with a button that opens
 * profile editing. Views are looked up in onCreateView; values are filled in on every resume, so
 * edits made in EditProfileActivity appear when the user returns.
 */
package com.pelteza.lolchat.pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelteza.lolchat.EditProfileActivity;
import com.pelteza.lolchat.GUIUtils;
import com.pelteza.lolchat.HomeFragmentBase;
import com.pelteza.lolchat.R;
import com.pelteza.lolchat.model.TCUser;
import com.pelteza.lolchat.util.analytics.AnalyticsOnClickListener;

import de.hdodenhof.circleimageview.CircleImageView;

public class HomeProfileFragment extends HomeFragmentBase {
    Button actionButton;
    TextView firstName;
    TextView lastName;
    TextView alias;
    CircleImageView avatar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View root = inflater.inflate(R.layout.fragment_home_profile2, container, false);

        actionButton = (Button) root.findViewById(R.id.actionButton);
        alias = (TextView) root.findViewById(R.id.alias);
        firstName = (TextView) root.findViewById(R.id.firstName);
        avatar = (CircleImageView) root.findViewById(R.id.avatar);
        lastName = (TextView) root.findViewById(R.id.lastName);

        return root;
    }

    /**
     * Reads the current TCUser each time and rebinds the click listener, replacing the previous
     * one. The avatar is set from the profile URL together with the full name.
     */
    private void fillUserInfo(){
        TCUser myUser = TCUser.get();
        firstName.setText(myUser.get_firstName());
        lastName.setText(myUser.get_lastName());
        alias.setText(myUser.get_alias());

        actionButton.setOnClickListener(new AnalyticsOnClickListener("edit_profile") {
            @Override
            public void onClickInternal(View v) {
                startActivity(new Intent(getActivity(), EditProfileActivity.class));
            }
        });
        GUIUtils.setContactImageWithUrlAndName(myUser.getProfileURL(),
                myUser.getFullName(),
                getActivity(),
                avatar);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView, so the view fields are already set.
        fillUserInfo();
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }
}
