// Stand-in for com.google.android.youtube.player.YouTubeStandalonePlayer of the YouTube Android
// Player API (not served by any registry). The intent opens StandalonePlayerActivity, the
// stand-in of the YouTube app's full-screen player, instead of the YouTube app.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;

public final class YouTubeStandalonePlayer {
	static final String EXTRA_DEVELOPER_KEY = "developer_key";
	static final String EXTRA_VIDEO_ID = "video_id";

	private YouTubeStandalonePlayer() {
	}

	public static Intent createVideoIntent(Activity activity, String developerKey, String videoId) {
		return new Intent(activity, StandalonePlayerActivity.class)
				.putExtra(EXTRA_DEVELOPER_KEY, developerKey)
				.putExtra(EXTRA_VIDEO_ID, videoId);
	}
}
