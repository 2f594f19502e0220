package com.pelteza.lolchat.pages.streams;

import com.pelteza.lolchat.R;
import com.pelteza.lolchat.pages.LiveStreamsAdapter;
import com.pelteza.lolchat.pages.VODAdapter;
import com.pelteza.lolchat.pages.YoutubeConsts;

/**
 * LCS: the schedule (every Backlot asset of the LCS label) and the highlights playlist on YouTube.
 */
public class LCSStreamListActivity extends StreamListActivity {
	@Override
	protected int getSectionsResId() {
		return R.array.streams_lcs_sections;
	}

	@Override
	protected void query(int section) {
		if (section == 0)
			LiveStreamsAdapter.query(listView, getBacklotClient(), getString(R.string.streams_lcs_backlot_uri));
		else
			VODAdapter.queryPlayList(listView, YoutubeConsts.YOUTUBE_API_KEY_DATA, YoutubeConsts.YOUTUBE_REFERER_DATA,
					getString(R.string.streams_lcs_youtube_playlist), true);
	}
}
