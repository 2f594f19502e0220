/*
 * Robolectric tests that drive the feeds tab, the content screen and a contact's profile against a
 * local REST server, checking each screen against what the server holds. Each test first calls
 * session() so a signed-up user and Firebase session exist, then builds activities and polls with
 * waitFor until background loads reach the views. Pins and likes are written straight to the
 * server through http(), and its /control/down and /control/up endpoints switch failures on and
 * off, always restored in a finally block so later requests work again.
 */
package com.pelteza.lolchat;

import static com.pelteza.lolchat.TestUtil.await;
import static com.pelteza.lolchat.TestUtil.signUp;
import static com.pelteza.lolchat.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import bolts.Task;

import com.etsy.android.grid.StaggeredGridView;
import com.pelteza.lolchat.model.TCContent;
import com.pelteza.lolchat.model.TCFirebaseChatRoom;
import com.pelteza.lolchat.model.TCUser;
import com.pelteza.lolchat.service.FirebaseChatService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Content jobs: feeds tab, content screen, contact profile, against stubs/rest-api.js. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private TCUser me;

	@Before
	public void setUp() {
		// Registers an empty contacts provider before each test so screens that query the address
		// book find nothing instead of failing.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ChatTest.NoContacts());
	}

	/** Signs up the current user ("Ann", after any others) and starts the session. */
	private void session() {
		// me must be set before buildSessionModels, which takes its object id.
		me = signUp("Ann");
		ChatApp.getInstance().getModel().buildSessionModels(me.getObjectId());
		FirebaseChatService.INSTANCE.authenticate();
	}

	/** A request to the REST stand-in (path) or any URL; answers the body. */
	private String http(String method, String path, byte[] body) throws Exception {
		String url = path.startsWith("http") ? path : app.getString(R.string.rest_api_url) + path;
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) { out.write(body); }
		}
		// Any status other than 200 fails the test here, before the body is read.
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes()); }
	}

	private void pin(String userId, String contentId) throws Exception {
		// The body is non-null, so http() opens output and sends it form-encoded, e.g.
		// contentId=vm2.
		http("POST", "/users/" + userId + "/likes", ("contentId=" + contentId).getBytes());
	}

	private <T extends Activity> T started(Class<T> klass) {
		// A one-slot array lets the lambda below keep the intent it found, since a lambda cannot
		// assign a local variable.
		Intent[] box = new Intent[1];
		waitFor(() -> (box[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(klass.getName(), box[0].getComponent().getClassName());
		// setup() takes the new activity through its lifecycle to resumed, with the intent that
		// was actually started.
		return Robolectric.buildActivity(klass, box[0]).setup().get();
	}

	/**
	 * Depth-first, parent before children; returns the first view of the class, or null when the
	 * subtree has none.
	 */
	private static <T extends View> T find(View v, Class<T> klass) {
		if (klass.isInstance(v)) return klass.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), klass);
			if (found != null) return found;
		}
		return null;
	}

	private static Menu actionBarMenu(Activity a) {
		// Uses the first Toolbar under the decor view; a window with no Toolbar gives a
		// NullPointerException here.
		return find(a.getWindow().getDecorView(), Toolbar.class).getMenu();
	}

	private static String pinLabel(Activity a) {
		return String.valueOf(actionBarMenu(a).findItem(R.id.action_pin).getTitle());
	}

	/** The content items a grid shows (leaving out header and loading rows). */
	private static List<TCContent> items(StaggeredGridView grid) {
		List<TCContent> items = new ArrayList<>();
		ListAdapter adapter = grid.getAdapter();
		// The adapter can still be null before the first load, which yields an empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof TCContent) items.add((TCContent) adapter.getItem(i));
		return items;
	}

	private static String ids(StaggeredGridView grid) {
		StringBuilder b = new StringBuilder();
		for (TCContent c : items(grid)) b.append(c.id).append(' ');
		// trim() drops the separator after the last id, so two items give "vm1 vm2".
		return b.toString().trim();
	}

	/** A finger drag along the middle of the view from y0 to y1, then a second for the view to settle. */
	private static void drag(View v, float y0, float y1) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y1, 0));
		// Runs the main looper for one second of clock time so scroll and fling callbacks posted
		// by the drag get to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Pull to refresh: a drag down starts the spinner. Its listener is called when the spinner's
	 * view animation ends, which Robolectric never reports, so the test calls it.
	 */
	private static void pull(SwipeRefreshLayout refresh) throws Exception {
		// Starts 20 px below the top and ends 20 px above the bottom, a drag long enough to
		// trigger a refresh.
		drag(refresh, 20, refresh.getHeight() - 20);
		assertTrue(refresh.isRefreshing());
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
	}

	/** Opens the home screen's Feeds tab. */
	private View feeds() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2, false);
		// Pager fragments are found by the tag FragmentPagerAdapter gives them, which ends in the
		// page position.
		return home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView();
	}

	@Test
	public void feedsTab() throws Exception {
		session();
		View feeds = feeds();
		TabHost tabs = feeds.findViewById(R.id.tabHost);
		StaggeredGridView grid = feeds.findViewById(R.id.list);
		View loadError = feeds.findViewById(R.id.loadError);
		assertEquals("vimeo", tabs.getCurrentTabTag());
		waitFor(() -> ids(grid).equals("vm1 vm2 vm3 vm4"));
		tabs.setCurrentTabByTag("youtube");
		waitFor(() -> ids(grid).equals("yt1 yt2 yt3 yt4"));
		tabs.setCurrentTabByTag("techcrunch");
		waitFor(() -> ids(grid).equals("tc1 tc2 tc3 tc4"));
		tabs.setCurrentTabByTag("vimeo");
		// No wait here: returning to vimeo must show its items at once, without a fresh load.
		assertEquals("vm1 vm2 vm3 vm4", ids(grid));

		// pull to refresh shows what the server holds now
		pin(me.getObjectId(), "vm2");
		SwipeRefreshLayout refresh = feeds.findViewById(R.id.swipeRefreshLayout);
		pull(refresh);
		// vm2 is second in the grid; the flag proves the refresh fetched the new like, and the
		// spinner must have stopped.
		waitFor(() -> items(grid).get(1).contentLiked && !refresh.isRefreshing());

		// the server goes down: error view; up again: retry shows the items
		try {
			http("POST", "/control/down", null);
			pull(refresh);
			waitFor(() -> loadError.getVisibility() == View.VISIBLE && grid.getVisibility() == View.GONE);
		} finally {
			http("POST", "/control/up", null);
		}
		// The error view retries the load when clicked, with the server up again.
		loadError.performClick();
		waitFor(() -> grid.getVisibility() == View.VISIBLE && ids(grid).equals("vm1 vm2 vm3 vm4"));
	}

	@Test
	public void contentPinAndUnpin() throws Exception {
		session();
		View feeds = feeds();
		StaggeredGridView grid = feeds.findViewById(R.id.list);
		waitFor(() -> items(grid).size() == 4);
		TCContent item = items(grid).get(2);
		// Opening the item should start ContentActivity, which started() then builds from the
		// recorded intent.
		grid.performItemClick(grid, 2, grid.getItemIdAtPosition(2));
		ContentActivity content = started(ContentActivity.class);
		assertEquals(item.mediaUrl, shadowOf((WebView) content.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals(item.title, content.getTitle().toString());

		// The same id appears in the path and the query, listing Ann's own pins.
		String pins = "/users/" + me.getObjectId() + "/pins?userId=" + me.getObjectId();
		assertEquals("Pin", pinLabel(content));
		actionBarMenu(content).performIdentifierAction(R.id.action_pin, 0);
		waitFor(() -> "Unpin".equals(pinLabel(content)));
		assertTrue(http("GET", pins, null).contains("\"id\":\"" + item.id + "\""));
		actionBarMenu(content).performIdentifierAction(R.id.action_pin, 0);
		waitFor(() -> "Pin".equals(pinLabel(content)));
		// After unpinning, the server's list is empty again.
		assertEquals("[]", http("GET", pins, null));

		// a pin that fails shows no "Pined" and leaves the label
		ShadowToast.reset();
		ShadowLog.reset();
		try {
			http("POST", "/control/down", null);
			actionBarMenu(content).performIdentifierAction(R.id.action_pin, 0);
			// The log line marks that the pin's result came back null, so the checks below run
			// after the failure was handled.
			waitFor(() -> ShadowLog.getLogsForTag("ContentActivity").stream().anyMatch(l -> l.msg.equals("result=null")));
		} finally {
			http("POST", "/control/up", null);
		}
		assertNull(ShadowToast.getLatestToast());
		assertEquals("Pin", pinLabel(content));
	}

	@Test
	public void contactProfileFromChatAvatar() throws Exception {
		TCUser bob = signUp("Bob");
		// Pinned in this order; newest-first listing shows vm1 yt4 vm3 yt2 on the first page and
		// tc1 on the second.
		for (String id : new String[]{"tc1", "yt2", "vm3", "yt4", "vm1"}) pin(bob.getObjectId(), id);
		// Uploads bytes decoded from the inline Base64 text as Bob's profile image, which the
		// profile screen later loads.
		http("PUT", TCUser.getProfileImageUrl(bob.getObjectId()), java.util.Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGOIrl8GAAK5AYEDi2+sAAAAAElFTkSuQmCC"));
		session();
		TCFirebaseChatRoom room = await(FirebaseChatService.INSTANCE.createChatRoomWithPeer(bob.toContact()));
		ConversationDetailActivity chat = Robolectric.buildActivity(ConversationDetailActivity.class,
				ConversationDetailActivity.buildIntent(app, room)).setup().get();
		// The avatar item may not be in the menu right after setup, so the test waits for it.
		waitFor(() -> actionBarMenu(chat).findItem(R.id.action_view_avatar) != null);
		MenuItemCompat.getActionView(actionBarMenu(chat).findItem(R.id.action_view_avatar)).performClick();

		ContactProfileActivity profile = started(ContactProfileActivity.class);
		assertEquals(bob.getFullName(), ((TextView) profile.findViewById(R.id.name)).getText().toString());
		ImageView picture = (ImageView) profile.findViewById(R.id.thumbnail);
		waitFor(() -> picture.getDrawable() != null);
		StaggeredGridView grid = find(profile.getWindow().getDecorView(), StaggeredGridView.class);
		// newest pin first, four a page; scrolling to the loading row at the end loads the next page
		waitFor(() -> ids(grid).startsWith("vm1 yt4 vm3 yt2"));
		// Two upward drags scroll the grid to its loading row at the end, which asks for the next
		// page.
		drag(grid, grid.getHeight() - 20, 20);
		drag(grid, grid.getHeight() - 20, 20);
		// Six rows: the five pins plus one row that is not content.
		waitFor(() -> ids(grid).equals("vm1 yt4 vm3 yt2 tc1") && grid.getAdapter().getCount() == 6);
		// vm1 was pinned by Bob, not by Ann, so its flag for the viewing user stays false.
		assertFalse(items(grid).get(0).contentLiked);
	}
}
