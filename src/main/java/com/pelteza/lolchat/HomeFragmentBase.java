package com.pelteza.lolchat;

import android.support.v4.app.Fragment;

/**
 * Base of the home tabs; they are hosted by HomeActivity.
 */
public class HomeFragmentBase extends Fragment {
    public HomeActivity getHomeActivity() {
        return (HomeActivity) getActivity();
    }
}
