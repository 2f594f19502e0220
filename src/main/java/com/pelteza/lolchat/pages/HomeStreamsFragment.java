/*
 * Shows a page of three buttons, each opening a different stream-list activity: LCS streams, LoL
 * esports streams, or live streams. The page holds no state; every button just starts its activity
 * from the host.
 */
package com.pelteza.lolchat.pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelteza.lolchat.HomeFragmentBase;
import com.pelteza.lolchat.R;
import com.pelteza.lolchat.pages.streams.LCSStreamListActivity;
import com.pelteza.lolchat.pages.streams.LOLEsportsStreamListActivity;
import com.pelteza.lolchat.pages.streams.LiveStreamListActivity;

public class HomeStreamsFragment extends HomeFragmentBase {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View root = inflater.inflate(R.layout.fragment_home_streams, container, false);

        // No data is passed in the intents; each list activity needs only its class.
        root.findViewById(R.id.lcsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), LCSStreamListActivity.class));
            }
        });

        root.findViewById(R.id.lolEsportsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), LOLEsportsStreamListActivity.class));
            }
        });

        root.findViewById(R.id.liveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), LiveStreamListActivity.class));
			}
		});

        return root;
    }
}
