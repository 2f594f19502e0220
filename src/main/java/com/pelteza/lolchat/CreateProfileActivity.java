/*
 * Runs first-time profile setup with the action bar hidden. When the fragment reports a save, the
 * availability check is swapped for a start button and a message. That button closes this screen
 * and opens the home screen.
 */
package com.pelteza.lolchat;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelteza.lolchat.util.analytics.AnalyticsOnClickListener;

public class CreateProfileActivity extends BaseActivity implements BaseEditProfileFragment.IListener {
  private CreateProfileFragment createProfileFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_create_profile);
    // Kept so onProfileSaved can call back into the fragment.
    createProfileFragment = (CreateProfileFragment) getSupportFragmentManager().findFragmentById(R.id.createProfileFragment);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.hide();
    }
  }

  @Override public void onProfileSaved() {
    createProfileFragment.switchToStartChat();
  }

  private void startChatting() {
    // finish removes this screen, so going back from the home screen does not return to setup.
    finish();
    startActivity(new Intent(this, HomeActivity.class));
  }

  public static class CreateProfileFragment extends BaseEditProfileFragment {
    private View startChatting;
    private View itsAllYours;

    @Override protected int getLayoutResId() { return R.layout.fragment_create_profile; }

    @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      View root = super.onCreateView(inflater, container, savedInstanceState);

      startChatting = root.findViewById(R.id.startChatting);
      itsAllYours = root.findViewById(R.id.itsAllYours);
      startChatting.setOnClickListener(new AnalyticsOnClickListener("create_profile_start") {
        @Override public void onClickInternal(View v) {
          ((CreateProfileActivity)getActivity()).startChatting();
        }
      });
      return root;
    }

    public void switchToStartChat() {
      // checkAvailability is a view from the base fragment. It is hidden while the start button
      // and message are shown.
      checkAvailability.setVisibility(View.GONE);
      startChatting.setVisibility(View.VISIBLE);
      itsAllYours.setVisibility(View.VISIBLE);
    }
  }
}
