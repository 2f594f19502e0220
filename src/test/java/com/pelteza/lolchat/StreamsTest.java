/*
 * Exercises the stream screens end to end. Each test opens a list activity and waits with loaded()
 * until its adapter holds enough rows. It then inflates rows through row() to check their texts
 * and taps their buttons. Robolectric shadows check what results: intents, alarms, notifications
 * and toasts. All helpers find the list by R.id.stream_list. The expected names, counts and time
 * offsets come from the data the servers called by these tests return. The watch-live test also
 * signs up a fresh user and authenticates chat first.
 */
package com.pelteza.lolchat;

import static com.pelteza.lolchat.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import bolts.Task;

import com.google.android.youtube.player.StandalonePlayerActivity;
import com.pelteza.lolchat.model.TCUser;
import com.pelteza.lolchat.pages.HomeStreamsFragment;
import com.pelteza.lolchat.pages.LiveStreamsAdapter;
import com.pelteza.lolchat.pages.VODAdapter;
import com.pelteza.lolchat.pages.streams.LCSStreamListActivity;
import com.pelteza.lolchat.pages.streams.LOLEsportsStreamListActivity;
import com.pelteza.lolchat.pages.streams.LiveStreamListActivity;
import com.pelteza.lolchat.service.FirebaseChatService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Streams jobs against the Backlot and YouTube stand-ins of stubs/start.sh. */
@RunWith(RobolectricTestRunner.class)
public class StreamsTest {
	@Before
	public void setUp() {
		// Relative times are formatted against Robolectric's clock; the stand-ins use the real one.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	/**
	 * Every list screen tested here puts its list under R.id.stream_list. Otherwise findViewById
	 * gives null and the helpers below throw.
	 */
	private static ListView list(Activity a) {
		return a.findViewById(R.id.stream_list);
	}

	/** Waits until the screen's list holds at least count rows. */
	private static ListAdapter loaded(Activity a, int count) {
		// The adapter is read again on each poll because screens can replace it. The count test is
		// >=, so rows that arrive beyond count do not make it time out.
		waitFor(() -> list(a).getAdapter() != null && list(a).getAdapter().getCount() >= count);
		return list(a).getAdapter();
	}

	private static View row(ListView lv, int position) {
		// A null convertView inflates a fresh row on each call, so the row reflects the adapter's
		// current state. In VODAdapter this call also triggers paging, as the YouTube test shows.
		return lv.getAdapter().getView(position, null, lv);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Every item is cast to LiveStreamsAdapter.Item, so this only works on live-stream adapters; a
	 * VODAdapter item would throw ClassCastException.
	 */
	private static List<String> names(ListAdapter adapter) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(((LiveStreamsAdapter.Item) adapter.getItem(i)).getName());
		return names;
	}

	private static ShadowAlarmManager alarms(Activity a) {
		return shadowOf((AlarmManager) a.getSystemService(Activity.ALARM_SERVICE));
	}

	@Test
	public void streamsTabButtonsOpenTheThreeLists() {
		// A bare FragmentActivity hosts the fragment, so only the tab's own buttons are involved.
		// commitNow makes the fragment's views exist before findViewById runs.
		FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HomeStreamsFragment()).commitNow();
		int[] buttons = {R.id.lcsButton, R.id.lolEsportsButton, R.id.liveButton};
		List<Class<? extends Activity>> lists = Arrays.asList(LCSStreamListActivity.class, LOLEsportsStreamListActivity.class, LiveStreamListActivity.class);
		// buttons and lists are parallel: index i pairs a button id with the activity class it
		// must start. The loaded call then checks that the opened screen fills.
		for (int i = 0; i < buttons.length; i++) {
			host.findViewById(buttons[i]).performClick();
			Intent intent = shadowOf(host).getNextStartedActivity();
			assertEquals(lists.get(i).getName(), intent.getComponent().getClassName());
			loaded(Robolectric.buildActivity(lists.get(i), intent).setup().get(), 1);
		}
	}

	@Test
	public void liveListPinsFirstDropsStartedAndShowsStartTimes() {
		Activity a = Robolectric.setupActivity(LiveStreamListActivity.class);
		ListAdapter adapter = loaded(a, 1);
		// Server order pins "24/7"; "NA Day 1" started an hour ago and is dropped; metadata start_time
		// (+150 min) overrides time_restrictions (+130 min) for "EU Day 1".
		assertEquals(Arrays.asList("LoL Esports 24/7", "LCS EU Week 5 Day 1", "LCS NA Week 5 Day 2",
				"LCS EU Week 5 Day 2", "Champions Korea Spring Final"), names(adapter));
		// Row 0 is the pinned 24/7 stream, labelled as now. Row 1 starts about 150 minutes away,
		// so its relative time reads in hours and contains "2 hours".
		View live = row(list(a), 0), next = row(list(a), 1);
		assertEquals(a.getString(R.string.now), text(live, R.id.item_ooyala_video_date));
		assertTrue(text(next, R.id.item_ooyala_video_date), text(next, R.id.item_ooyala_video_date).contains("2 hours"));
		assertEquals(a.getString(R.string.set_reminder), text(next, R.id.item_ooyala_video_action_text));
	}

	@Test
	public void watchLiveOpensPlayerWithPublicStreamChat() {
		// The user is signed up, its session models are built and chat is authenticated before the
		// player opens, so the message below is sent under this user's name. The nanoTime suffix
		// keeps the user unique in a JVM whose Firebase client outlives each test.
		TCUser me = new TCUser();
		long n = System.nanoTime();
		me.setUsername("viewer" + n);
		me.setPassword("pw");
		me.set_firstName("Vi");
		me.set_lastName("Ewer" + n);
		me.set_alias("viewer" + n);
		me.set_onboardingStatus(4);
		Task<Void> signUp = me.signUpInBackground();
		waitFor(signUp::isCompleted);
		ChatApp.getInstance().getModel().buildSessionModels(me.getObjectId());
		FirebaseChatService.INSTANCE.authenticate();

		Activity a = Robolectric.setupActivity(LiveStreamListActivity.class);
		ListAdapter adapter = loaded(a, 1);
		// Row 0 is live, so its action button starts the player rather than setting a reminder.
		// The intent must carry that row's embed code.
		row(list(a), 0).findViewById(R.id.item_ooyala_video_action).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(OoyalaVideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
		String embedCode = ((LiveStreamsAdapter.Item) adapter.getItem(0)).getEmbedCode();
		assertEquals(embedCode, intent.getStringExtra(OoyalaVideoPlayerActivity.EXTRA_EMBED_CODE));

		ActivityController<OoyalaVideoPlayerActivity> player = Robolectric.buildActivity(OoyalaVideoPlayerActivity.class, intent).setup();
		OoyalaVideoPlayerActivity p = player.get();
		String message = "gg " + n;
		((EditText) p.findViewById(R.id.message)).setText(message);
		p.findViewById(R.id.send).performClick();
		ListView messages = (ListView) p.getSupportFragmentManager().findFragmentById(R.id.conversationMessagesFragment).getView();
		// Freshly inflated rows are scanned for one whose sender label is the full name plus a
		// colon and whose subtree holds the text. The nanoTime in the message keeps earlier
		// messages from matching.
		waitFor(() -> {
			for (int i = 0; i < messages.getAdapter().getCount(); i++) {
				View r = messages.getAdapter().getView(i, null, messages);
				TextView name = r.findViewById(R.id.messageSenderName);
				if (name != null && name.getText().toString().equals(me.getFullName() + ":") && texts(r).contains(message))
					return true;
			}
			return false;
		});

		// After switching to landscape, both chat fragments must be GONE. They are read through p,
		// the activity captured before the change.
		RuntimeEnvironment.setQualifiers("+land");
		player.configurationChange();
		for (int id : new int[]{R.id.conversationMessagesFragment, R.id.conversationMessageComposerFragment})
			assertEquals(View.GONE, p.getSupportFragmentManager().findFragmentById(id).getView().getVisibility());
	}

	private static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		// Collects the text of every TextView depth-first, including empty and hidden ones, unlike
		// StartApp.printTexts.
		if (v instanceof TextView) out.add(((TextView) v).getText().toString());
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
		return out;
	}

	/** Opens the live list and taps "set reminder" on its first upcoming stream. */
	private static Activity liveListWithReminder() {
		Activity a = Robolectric.setupActivity(LiveStreamListActivity.class);
		// Two rows are required because row 1 is the first stream with a future start; row 0 is
		// the pinned live one.
		loaded(a, 2);
		row(list(a), 1).findViewById(R.id.item_ooyala_video_action).performClick();
		return a;
	}

	@Test
	public void reminderSetsAlarmAtStartAndTapAgainCancels() {
		Activity a = liveListWithReminder();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms(a).peekNextScheduledAlarm();
		// Integer division truncates, so an alarm 149.9 minutes away gives 149. The window (140,
		// 150] allows for time passed since loading. It still rejects the 130-minute
		// time_restrictions start.
		long inMinutes = (alarm.triggerAtTime - System.currentTimeMillis()) / 60000;
		assertTrue("starts in " + inMinutes, inMinutes > 140 && inMinutes <= 150);
		assertEquals(a.getString(R.string.reminder_set), text(row(list(a), 1), R.id.item_ooyala_video_action_text));

		// A second tap on the same row toggles the reminder off. The alarm list must empty, a
		// toast confirms the cancellation, and the label returns to set reminder.
		row(list(a), 1).findViewById(R.id.item_ooyala_video_action).performClick();
		assertTrue(alarms(a).getScheduledAlarms().isEmpty());
		assertEquals(a.getString(R.string.reminder_cancelled), ShadowToast.getTextOfLatestToast());
		assertEquals(a.getString(R.string.set_reminder), text(row(list(a), 1), R.id.item_ooyala_video_action_text));
	}

	@Test
	public void eachReminderAlarmPostsWatchLiveNotificationThatOpensItsPlayer() throws Exception {
		Activity a = liveListWithReminder();
		// Row 2 gets a reminder too, so two alarms are pending. The loop expects the next
		// scheduled alarm to belong to position 1 first, then to position 2.
		row(list(a), 2).findViewById(R.id.item_ooyala_video_action).performClick();
		NotificationManager nm = (NotificationManager) a.getSystemService(Activity.NOTIFICATION_SERVICE);
		for (int position = 1; position <= 2; position++) {
			LiveStreamsAdapter.Item item = (LiveStreamsAdapter.Item) list(a).getAdapter().getItem(position);
			alarms(a).fireAlarm(alarms(a).peekNextScheduledAlarm());
			// The wait requires the title to equal this item's name, not just any notification, so
			// the second pass cannot accept the notification from the first.
			waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty() && item.getName().equals(
					shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE)));
			Notification notification = shadowOf(nm).getAllNotifications().get(0);
			assertEquals("Watch live", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			// Sending the content PendingIntent starts the player from the application context, so
			// the started intent is read from the application's shadow, not the activity's.
			notification.contentIntent.send();
			Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(OoyalaVideoPlayerActivity.class.getName(), open.getComponent().getClassName());
			assertEquals(item.getEmbedCode(), open.getStringExtra(OoyalaVideoPlayerActivity.EXTRA_EMBED_CODE));
		}
	}

	@Test
	public void youtubeListShowsTitlesDatesViewCountsAndPages() {
		Activity a = Robolectric.setupActivity(LOLEsportsStreamListActivity.class);
		ListAdapter adapter = loaded(a, 5);
		// loaded only guarantees at least five rows; this pins the first page at exactly five.
		assertEquals(5, adapter.getCount());
		VODAdapter.Item first = (VODAdapter.Item) adapter.getItem(0), third = (VODAdapter.Item) adapter.getItem(2);
		assertEquals("Worlds Quarterfinal Highlights", first.getTitle());
		// Rows 0 and 2 wait for their view counts before row 2 is inflated. The count then shows
		// comma-grouped, as in "411,556 views".
		waitFor(() -> first.viewCount != null && third.viewCount != null);
		View r = row(list(a), 2);
		assertEquals("LCS NA Week 5 Preview", text(r, R.id.item_vod_video_name));
		assertEquals("411,556 views", text(r, R.id.item_vod_video_view_count));
		assertTrue(text(r, R.id.item_vod_video_date), text(r, R.id.item_vod_video_date).contains("days ago"));

		row(list(a), 4);	// the last row asks for the next page, which is added once however often it is drawn
		row(list(a), 4);
		// Pages arrive as rows 0–4, then 5–9 (count 10), then a final two (count 12), so the last
		// page can be shorter. Drawing row 9 twice still adds that page once.
		waitFor(() -> adapter.getCount() == 10);
		row(list(a), 9);
		row(list(a), 9);
		waitFor(() -> adapter.getCount() == 12);
		assertEquals("Worlds Season Trailer", ((VODAdapter.Item) adapter.getItem(11)).getTitle());

		// Tapping a video row opens the YouTube standalone player. Its extras are matched as a
		// string containing the video id, not through an extra key.
		list(a).performItemClick(row(list(a), 0), 0, 0);
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(StandalonePlayerActivity.class.getName(), play.getComponent().getClassName());
		assertTrue(play.getExtras().toString().contains("vQfHighlts01"));
	}

	@Test
	public void premieresListKeepsYoutubeAssetsThatOpenInYoutube() {
		LOLEsportsStreamListActivity a = Robolectric.setupActivity(LOLEsportsStreamListActivity.class);
		shadowOf(a).clickMenuItem(Menu.FIRST + 1);	// Premieres: Backlot where + FILTER_VOD
		waitFor(() -> list(a).getAdapter() instanceof LiveStreamsAdapter);
		assertEquals(Arrays.asList("Worlds Season Trailer Premiere", "All-Star Event Recap Premiere"), names(list(a).getAdapter()));
		// Premiere rows hide the action button, so no reminder can be set. Their tap opens YouTube
		// rather than the Ooyala player.
		assertEquals(View.GONE, row(list(a), 0).findViewById(R.id.item_ooyala_video_action).getVisibility());
		list(a).performItemClick(row(list(a), 0), 0, 0);
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(StandalonePlayerActivity.class.getName(), play.getComponent().getClassName());
		assertTrue(play.getExtras().toString().contains("vWorldsTrailr"));
	}

	@Test
	public void liveListStopsRefreshingOnceTheListTakesAnotherAdapter() {
		LCSStreamListActivity a = Robolectric.setupActivity(LCSStreamListActivity.class);
		ListAdapter live = loaded(a, 1);
		assertTrue(live instanceof LiveStreamsAdapter);
		// A one-element array lets the anonymous observer increment a counter that the test body
		// can read and reset.
		int[] refreshes = {0};
		live.registerDataSetObserver(new DataSetObserver() {
			@Override public void onChanged() { refreshes[0]++; }
		});
		// idleFor advances Robolectric's clock by 2 s and runs the list's delayed refresh posts.
		// At least one must notify the live adapter's observers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(refreshes[0] > 0);
		shadowOf(a).clickMenuItem(Menu.FIRST + 1);	// Highlights
		// The counter is reset after the menu switch, so only changes during the next 3 s count.
		// The old live adapter must get none once the list holds another adapter.
		refreshes[0] = 0;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(0, refreshes[0]);
	}

	@Test
	public void listStateSurvivesRecreation() {
		ActivityController<LiveStreamListActivity> live = Robolectric.buildActivity(LiveStreamListActivity.class).setup();
		List<String> before = names(loaded(live.get(), 1));
		// recreate keeps the controller but swaps in a new activity, so live.get() afterwards
		// returns the new instance. Its names must match at once, with no waitFor.
		live.recreate();
		assertEquals(before, names(list(live.get()).getAdapter()));

		ActivityController<LCSStreamListActivity> lcs = Robolectric.buildActivity(LCSStreamListActivity.class).setup();
		loaded(lcs.get(), 1);
		shadowOf(lcs.get()).clickMenuItem(Menu.FIRST + 1);	// Highlights (YouTube playlist)
		ListAdapter highlights = loaded(lcs.get(), 5);
		// Drawing row 4 requests the next page, which takes this playlist from 5 to 7 items.
		row(list(lcs.get()), 4);
		waitFor(() -> highlights.getCount() == 7);
		lcs.recreate();
		ListAdapter restored = list(lcs.get()).getAdapter();
		assertTrue(restored instanceof VODAdapter);
		// A different adapter instance that already holds all 7 items and the last title shows the
		// restored list came back with both pages, not as the old object.
		assertFalse(restored == highlights);
		assertEquals(7, restored.getCount());
		assertEquals("LCS Week 4 Recap", ((VODAdapter.Item) restored.getItem(6)).getTitle());
	}
}
