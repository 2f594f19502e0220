package com.pelteza.lolchat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelteza.lolchat.model.TCContact;
import com.pelteza.lolchat.model.TCUser;

/**
 * Hosts ProfileFragment for one user: the contact when they are one, else a contact made from the
 * user id and name given.
 */
public class ContactProfileActivity extends BaseActivity {
	private static final String EXTRA_USER_ID = "EXTRA_USER_ID";
	private static final String EXTRA_NAME = "EXTRA_NAME";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_profile);

		String userId = getIntent().getStringExtra(EXTRA_USER_ID);
		TCContact contact = ChatApp.getInstance().getModel().getContactManager().getContact(userId);
		if (contact == null) {
			contact = new TCContact();
			contact.userId = userId;
			contact.name = getIntent().getStringExtra(EXTRA_NAME);
			contact.profileImageUrl = TCUser.getProfileImageUrl(userId);
		}
		setTitle(contact.name);
		((ProfileFragment) getSupportFragmentManager().findFragmentById(R.id.profileFragment)).setContact(contact);
	}

	/**
	 * A click listener that opens the profile of the user.
	 */
	public static View.OnClickListener opener(final Activity activity, final String userId, final String name) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, ContactProfileActivity.class)
						.putExtra(EXTRA_USER_ID, userId).putExtra(EXTRA_NAME, name));
			}
		};
	}
}
