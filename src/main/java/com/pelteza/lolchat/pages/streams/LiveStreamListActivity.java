package com.pelteza.lolchat.pages.streams;

import com.pelteza.lolchat.R;
import com.pelteza.lolchat.pages.LiveStreamsAdapter;

/**
 * The live channels: the Backlot assets of the live label that are live streams, upcoming ones
 * with their reminders.
 */
public class LiveStreamListActivity extends StreamListActivity {
	@Override
	protected int getSectionsResId() {
		return 0;
	}

	@Override
	protected void query(int section) {
		LiveStreamsAdapter.query(listView, getBacklotClient(), getString(R.string.streams_live_backlot_uri), LiveStreamsAdapter.FILTER_LIVE);
	}
}
