/*
 * Fills the list for section 0 with the LoL Esports YouTube channel's uploads. For any other
 * section it loads the Backlot assets that match a configured where clause, with metadata included
 * and the VOD filter applied.
 */
package com.pelteza.lolchat.pages.streams;

import com.pelteza.lolchat.R;
import com.pelteza.lolchat.pages.LiveStreamsAdapter;
import com.pelteza.lolchat.pages.VODAdapter;
import com.pelteza.lolchat.pages.YoutubeConsts;

import java.util.HashMap;

/**
 * LoL Esports: the YouTube channel's uploads, and the Backlot assets with the LoL Esports label
 * that premiere on YouTube.
 */
public class LOLEsportsStreamListActivity extends StreamListActivity {
	@Override
	protected int getSectionsResId() {
		return R.array.streams_lolesports_sections;
	}

	@Override
	protected void query(int section) {
		if (section == 0) {
			VODAdapter.queryAllUploads(listView, YoutubeConsts.YOUTUBE_API_KEY_DATA, YoutubeConsts.YOUTUBE_REFERER_DATA,
					getString(R.string.streams_lolesports_youtube_user), true);
		} else {
			// These become the Backlot query parameters: "include" set to "metadata" asks for the
			// assets' metadata, and "where" carries the configured filter string.
			HashMap<String, String> params = new HashMap<>();
			params.put("include", "metadata");
			params.put("where", getString(R.string.streams_lolesports_backlot_where));
			LiveStreamsAdapter.query(listView, getBacklotClient(), getString(R.string.streams_backlot_assets_uri), params, LiveStreamsAdapter.FILTER_VOD);
		}
	}
}
