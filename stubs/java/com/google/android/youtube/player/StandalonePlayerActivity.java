// Stand-in for the YouTube app's full-screen player that the YouTube Android Player API's
// YouTubeStandalonePlayer intents open. A plain renderer: a black screen naming the video it
// plays, or the error when the intent carries no developer key or video id.
package com.google.android.youtube.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

public class StandalonePlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String key = getIntent().getStringExtra(YouTubeStandalonePlayer.EXTRA_DEVELOPER_KEY);
		String videoId = getIntent().getStringExtra(YouTubeStandalonePlayer.EXTRA_VIDEO_ID);
		TextView view = new TextView(this);
		view.setBackgroundColor(Color.BLACK);
		view.setTextColor(Color.WHITE);
		view.setGravity(Gravity.CENTER);
		view.setText(TextUtils.isEmpty(key) ? "INVALID_DEVELOPER_KEY"
				: TextUtils.isEmpty(videoId) ? "NO_VIDEO" : "\u25B6 youtube:" + videoId);
		setContentView(view);
	}
}
