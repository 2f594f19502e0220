/*
 * Profile editor that only supplies the edit-profile layout to its base fragment.
 */
package com.pelteza.lolchat;

public class EditProfileFragment extends BaseEditProfileFragment {
  @Override
  protected int getLayoutResId() {
    return R.layout.fragment_edit_profile;
  }
}
