package com.pelteza.lolchat.pages.streams;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.ooyala.android.OoyalaAPIClient;
import com.pelteza.lolchat.BaseActivity;
import com.pelteza.lolchat.ChatApp;
import com.pelteza.lolchat.OoyalaCredentials;
import com.pelteza.lolchat.OoyalaVideoPlayerActivity;
import com.pelteza.lolchat.R;
import com.pelteza.lolchat.pages.LiveStreamsAdapter;
import com.pelteza.lolchat.pages.VODAdapter;
import com.pelteza.lolchat.pages.YoutubeConsts;

/**
 * A stream list screen: one ListView showing one of the screen's sections (picked in the options
 * menu), filled by that section's Backlot or YouTube query. The section and the adapter's state
 * (IPersistable.save()) are kept through recreation, and the adapter is restored with its Bundle
 * constructor instead of querying again.
 */
abstract class StreamListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private static final String STATE_SECTION = "section";
	private static final String STATE_LIST = "list";
	private static final String STATE_LIST_IS_VOD = "list_is_vod";

	protected ListView listView;
	private int section;

	/**
	 * A string array of section labels (one menu item each), or 0 for a single section.
	 */
	protected abstract int getSectionsResId();

	/**
	 * Starts the section's query; the adapter arrives in listView when it completes.
	 */
	protected abstract void query(int section);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stream_list);
		listView = (ListView) findViewById(R.id.stream_list);
		listView.setOnItemClickListener(this);

		Bundle listState = null;
		if (savedInstanceState != null) {
			section = savedInstanceState.getInt(STATE_SECTION);
			listState = savedInstanceState.getBundle(STATE_LIST);
		}
		if (listState == null)
			query(section);
		else if (savedInstanceState.getBoolean(STATE_LIST_IS_VOD))
			listView.setAdapter(new VODAdapter(this, listState));
		else
			listView.setAdapter(new LiveStreamsAdapter(this, listState));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SECTION, section);
		ListAdapter adapter = listView.getAdapter();
		if (adapter instanceof IPersistable) {
			outState.putBundle(STATE_LIST, ((IPersistable) adapter).save());
			outState.putBoolean(STATE_LIST_IS_VOD, adapter instanceof VODAdapter);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (getSectionsResId() != 0) {
			String[] labels = getResources().getStringArray(getSectionsResId());
			for (int i = 0; i < labels.length; i++)
				menu.add(Menu.NONE, Menu.FIRST + i, i, labels[i]);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int selected = item.getItemId() - Menu.FIRST;
		if (getSectionsResId() == 0 || selected < 0 || selected >= getResources().getStringArray(getSectionsResId()).length)
			return super.onOptionsItemSelected(item);
		section = selected;
		listView.setAdapter(null);
		query(section);
		return true;
	}

	/**
	 * A VOD row plays its YouTube video; a live row that has started opens the player with the
	 * stream's chat (upcoming rows are handled by their reminder button).
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if (item instanceof VODAdapter.Item) {
			playYoutube(((VODAdapter.Item) item).getVideoId());
		} else if (item instanceof LiveStreamsAdapter.Item) {
			LiveStreamsAdapter.Item stream = (LiveStreamsAdapter.Item) item;
			if (!TextUtils.isEmpty(stream.getYoutubeId()))
				playYoutube(stream.getYoutubeId());
			else if (stream.isLiveNow())
				startActivity(OoyalaVideoPlayerActivity.buildIntent(this, stream.getEmbedCode()));
		}
	}

	private void playYoutube(String videoId) {
		startActivity(YouTubeStandalonePlayer.createVideoIntent(this, YoutubeConsts.YOUTUBE_API_KEY_PLAYER, videoId));
	}

	protected OoyalaAPIClient getBacklotClient() {
		OoyalaCredentials credentials = ChatApp.getInstance().getOoyalaCredentials();
		return new OoyalaAPIClient(getString(R.string.backlot_api_url), credentials.getApiKey(), credentials.getSecretKey());
	}
}
