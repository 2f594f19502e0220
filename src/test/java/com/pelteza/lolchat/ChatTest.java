/*
 * Drives the chat screens and FirebaseChatService under Robolectric, then reads the stored data
 * back. Each test first calls session, which signs up fresh users, befriends them with the current
 * user through accepted friend requests, builds the session models and authenticates Firebase.
 * Helpers create rooms, write messages as other members, and poll database paths with waitFor
 * until the expected value appears. Screens are driven by starting activities, following the
 * intents they start, and handing each result back with receiveResult.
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
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import bolts.Task;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.pelteza.lolchat.messaging.MessageListItem;
import com.pelteza.lolchat.messaging.MessageListItemType;
import com.pelteza.lolchat.model.ContactManager;
import com.pelteza.lolchat.model.ConversationMessageManager;
import com.pelteza.lolchat.model.TCFirebaseChatMessage;
import com.pelteza.lolchat.model.TCFirebaseChatRoom;
import com.pelteza.lolchat.model.TCFriendRequest;
import com.pelteza.lolchat.model.TCUser;
import com.pelteza.lolchat.service.FirebaseChatService;
import com.pelteza.lolchat.util.BaseModelActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Chat jobs against firebase-server and Parse Server from stubs/start.sh. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/** An empty address book: contacts come from accepted friend requests. */
	public static class NoContacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Returns an empty cursor with the requested columns, so address-book queries find no rows
		 * instead of failing.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new MatrixCursor(p); }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final FirebaseChatService fb = FirebaseChatService.INSTANCE;
	/**
	 * Set by session. The room and message helpers read it, so each test must call session before
	 * using them.
	 */
	private TCUser me;

	@Before
	public void setUp() {
		// Registers the empty provider under the contacts authority before each test, so any
		// contacts query returns no rows.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new NoContacts());
		// Gives every media source a 100 ms duration and no preparation delay, so the sound
		// picker's players have media info to work with.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	// ---- data the tests make ----

	/** Signs up the friends, then the current user ("Ann") befriended with them; starts the session. */
	private List<TCUser> session(String... friendNames) {
		List<TCUser> friends = new ArrayList<>();
		// The friends are created before Ann, so each friend request below can point at a user who
		// already exists.
		for (String name : friendNames) friends.add(signUp(name));
		me = signUp("Ann");
		for (TCUser friend : friends) {
			TCFriendRequest req = new TCFriendRequest();
			req.set_requestor(me);
			req.set_requested(friend);
			// Saved straight as accepted, so no accept flow has to run before the friends show up
			// as contacts.
			req.set_state(TCFriendRequest.FriendRequestStatusAccepted);
			await(req.saveInBackground());
		}
		ChatApp.getInstance().getModel().buildSessionModels(me.getObjectId());
		fb.authenticate();
		ContactManager contacts = ChatApp.getInstance().getModel().getContactManager();
		contacts.load();
		// Contacts load asynchronously. Waiting for at least one contact per friend keeps the tabs
		// and pickers from racing the load; with no friends the condition holds at once.
		waitFor(() -> contacts.getContactList().size() >= friends.size());
		return friends;
	}

	private TCFirebaseChatRoom group(String adminId, TCUser... members) {
		HashMap<String, String> names = new HashMap<>();
		for (TCUser u : members) names.put(u.getObjectId(), u.getFullName());
		// When the current user is admin, the real creation path runs. It adds the current user as
		// a member and lists the room in every member's chat list.
		if (me.getObjectId().equals(adminId)) return await(fb.createGroupChatRoom(names));
		// For another admin, the room is built by hand with a pushed key and only the given
		// members. Callers must pass the current user in members if she is to belong.
		TCFirebaseChatRoom room = new TCFirebaseChatRoom(fb.getRoot().push().getKey(), null, null, null, "Default",
				"group", names, adminId, null);
		// Passing a fresh room as the old one makes updateChatRoom write the whole room and list
		// it for each new member.
		await(fb.updateChatRoom(new TCFirebaseChatRoom(), room));
		return room;
	}

	/** A message as another member's client sends it; ts null = server time. */
	private void sendAs(TCUser sender, TCFirebaseChatRoom room, String text, Long ts) {
		TCFirebaseChatMessage m = new TCFirebaseChatMessage();
		// The r_ prefix plus a random UUID gives every message its own key under
		// messages/{roomId}.
		m.uniqueId = "r_" + UUID.randomUUID();
		m.messageType = "text";
		m.message = text;
		m.senderId = sender.getObjectId();
		m.senderDisplayName = sender.getFullName();
		m.senderProfileUrl = sender.getProfileURL();
		m.roomId = room.roomId;
		// A null ts asks for server time; an explicit ts lets a test place messages at chosen gaps
		// in the past.
		if (ts == null) m.setTimestampToServerValue(); else m.timestamp = ts;
		// Sent as a non-public room, so the room's last message, the chat lists and the other
		// members' unread counts are updated along with the message.
		fb.sendMessage(room, m, false);
	}

	private Object value(String path) {
		// box[1] marks completion separately from the value. A missing path or a cancelled read
		// still ends the wait, and both return null.
		final Object[] box = new Object[2];
		fb.getRoot().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override public void onDataChange(DataSnapshot s) { box[0] = s.getValue(); box[1] = true; }
			@Override public void onCancelled(FirebaseError e) { box[1] = true; }
		});
		waitFor(() -> box[1] != null);
		return box[0];
	}

	private void waitValue(String path, Object expected) {
		// Compares string forms, so a Long read back (2L) matches an int expected (2). A null
		// expected matches a missing path, because both become "null".
		waitFor(() -> Objects.equals(String.valueOf(expected), String.valueOf(value(path))));
	}

	// ---- driving screens ----

	private static <T extends Activity> T start(Class<T> klass, Intent intent) {
		return Robolectric.buildActivity(klass, intent).setup().get();
	}

	private Intent nextStarted(Class<?> klass) {
		Intent[] box = new Intent[1];
		// Polls because the activity may be started from an asynchronous callback. Each poll pops
		// one started intent, so an intent for another class that was started first is consumed
		// and fails the assertion.
		waitFor(() -> (box[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(klass.getName(), box[0].getComponent().getClassName());
		return box[0];
	}

	private static ListView tabList(HomeActivity home, int tab) {
		// Finds a tab's fragment by the tag FragmentPagerAdapter gives it, made of the pager id
		// and the tab index.
		return (ListView) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab)
				.getView().findViewById(R.id.list);
	}

	private static void click(ListView list, int position) {
		// Builds the row from the adapter instead of looking up a child view, so a click works on
		// any position whether or not it is on screen.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
	}

	private static int positionOf(ListView list, java.util.function.Predicate<Object> p) {
		// Returns the first matching position, or -1 when nothing matches; callers wait for a
		// result of 0 or more.
		for (int i = 0; i < list.getCount(); i++) if (p.test(list.getItemAtPosition(i))) return i;
		return -1;
	}

	private static View row(ListView list, int position, int id) {
		// A view built fresh at each call reflects the adapter's current data, which lets waitFor
		// loops poll badges and labels through it.
		return list.getAdapter().getView(position, null, list).findViewById(id);
	}

	private static List<MessageListItemType> types(ListView list) {
		List<MessageListItemType> types = new ArrayList<>();
		// Assumes every item is a MessageListItem, as in the conversation list.
		for (int i = 0; i < list.getCount(); i++) types.add(((MessageListItem) list.getItemAtPosition(i)).getType());
		return types;
	}

	private static ConversationDetailActivity open(TCFirebaseChatRoom room) {
		return start(ConversationDetailActivity.class, ConversationDetailActivity.buildIntent(RuntimeEnvironment.getApplication(), room));
	}

	// ---- one test per job ----

	@Test
	public void oneToOneChatFromContactsTab() {
		TCUser bob = session("Bob").get(0);
		// The connection is signed in as the Parse user (custom token), without anything waiting on it.
		waitFor(() -> fb.getRoot().getAuth() != null && me.getObjectId().equals(fb.getRoot().getAuth().getUid()));
		// Tab 1 holds the contacts; Bob's row appears once contacts have loaded.
		HomeActivity home = start(HomeActivity.class, null);
		ListView list = tabList(home, 1);
		int[] pos = {-1};
		waitFor(() -> (pos[0] = positionOf(list, o -> o instanceof com.pelteza.lolchat.model.TCContact
				&& bob.getObjectId().equals(((com.pelteza.lolchat.model.TCContact) o).userId))) >= 0);
		click(list, pos[0]);
		Intent intent = nextStarted(ConversationDetailActivity.class);
		ConversationDetailActivity chat = start(ConversationDetailActivity.class, intent);
		assertEquals(bob.getFullName(), chat.getTitle().toString());
		// The room carried in the intent gives the id under which the stored members and both chat
		// lists are checked.
		String roomId = BaseModelActivity.<TCFirebaseChatRoom>extractResult(intent).roomId;
		// The room write may finish after the screen opens, so the member name is polled rather
		// than read once.
		waitValue("rooms/" + roomId + "/roomMembers/" + bob.getObjectId(), bob.getFullName());
		assertEquals(true, value("userRooms/" + me.getObjectId() + "/" + roomId));
		assertEquals(true, value("userRooms/" + bob.getObjectId() + "/" + roomId));
	}

	@Test
	public void sendTextAndEmoji() {
		TCUser bob = session("Bob").get(0);
		TCFirebaseChatRoom room = await(fb.createChatRoomWithPeer(bob.toContact()));
		ConversationDetailActivity chat = open(room);
		View send = chat.findViewById(R.id.send);
		EditText editor = (EditText) chat.findViewById(R.id.message);
		ListView list = (ListView) chat.findViewById(R.id.conversationMessagesFragment);
		// Send is disabled while the editor is empty, and again after a send clears it.
		assertFalse(send.isEnabled());
		editor.setText("hello");
		assertTrue(send.isEnabled());
		send.performClick();
		assertFalse(send.isEnabled());
		waitFor(() -> positionOf(list, o -> "hello".equals(msg(o))) >= 0);

		chat.findViewById(R.id.emoji_button).performClick();
		ViewGroup pager = (ViewGroup) chat.findViewById(R.id.pager);
		waitFor(() -> pager.getChildCount() > 0 && ((GridView) pager.getChildAt(0)).getCount() > 0);
		((GridView) pager.getChildAt(0)).performItemClick(null, 0, 0);
		assertEquals("(smile)", editor.getText().toString());
		send.performClick();
		int[] pos = {-1};
		waitFor(() -> (pos[0] = positionOf(list, o -> "(smile)".equals(msg(o)))) >= 0);
		TextView text = (TextView) ((ViewGroup) row(list, pos[0], R.id.messageContainer)).getChildAt(0);
		// The sent code is shown as exactly one image span in the message bubble.
		assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class).length);
		// Only the other member's unread count goes up, once per message.
		waitValue("messageCounts/" + bob.getObjectId() + "/" + room.roomId + "/count", 2);
		assertEquals(0L, value("messageCounts/" + me.getObjectId() + "/" + room.roomId + "/count"));
		assertEquals("(smile)", value("rooms/" + room.roomId + "/lastChatMessage/message"));

		// After recreation (e.g. rotation) the restored emoji pages still type into the editor.
		ActivityController<ConversationDetailActivity> again = Robolectric.buildActivity(ConversationDetailActivity.class,
				ConversationDetailActivity.buildIntent(app, room)).setup();
		again.get().findViewById(R.id.emoji_button).performClick();
		ViewGroup pages = (ViewGroup) again.get().findViewById(R.id.pager);
		waitFor(() -> pages.getChildCount() > 0);
		again.recreate();
		again.get().findViewById(R.id.emoji_button).performClick();
		ViewGroup restored = (ViewGroup) again.get().findViewById(R.id.pager);
		waitFor(() -> restored.getChildCount() > 0 && ((GridView) restored.getChildAt(0)).getCount() > 0);
		((GridView) restored.getChildAt(0)).performItemClick(null, 0, 0);
		assertEquals("(smile)", ((EditText) again.get().findViewById(R.id.message)).getText().toString());
	}

	@Test
	public void timeAndSenderRowsInGroup() {
		List<TCUser> f = session("Bob", "Cid");
		TCUser bob = f.get(0), cid = f.get(1);
		TCFirebaseChatRoom room = group(me.getObjectId(), bob, cid);
		// Messages start three hours in the past, at 0, 5, 10, 15 and 60 minutes.
		long t0 = System.currentTimeMillis() - 3 * 3600000L, min = 60000L;
		sendAs(bob, room, "b1", t0);
		sendAs(bob, room, "b2", t0 + 5 * min);
		sendAs(cid, room, "c1", t0 + 10 * min);
		sendAs(me, room, "a1", t0 + 15 * min);
		sendAs(bob, room, "b3", t0 + 60 * min);
		ListView list = (ListView) open(room).findViewById(R.id.conversationMessagesFragment);
		waitFor(() -> list.getCount() == 10);
		MessageListItemType T = MessageListItemType.Time, N = MessageListItemType.Name, O = MessageListItemType.Others;
		// A time row opens the list, and another comes before b3 after the 45-minute gap. A name
		// row precedes each run of another member's messages: Bob, then Cid, then Bob again after
		// the time row. Ann's own message has no name row, which makes 10 rows in all.
		assertEquals(java.util.Arrays.asList(T, N, O, O, N, O, MessageListItemType.Mine, T, N, O), types(list));
		// Position 4 is the name row before Cid's message.
		assertEquals(cid.getFullName(), ((TextView) list.getAdapter().getView(4, null, list)).getText().toString());
	}

	@Test
	public void liveMessageRaisesBadgeAndOpeningClearsIt() {
		TCUser bob = session("Bob").get(0);
		TCFirebaseChatRoom room = await(fb.createChatRoomWithPeer(bob.toContact()));
		HomeActivity home = start(HomeActivity.class, null);
		// Tab 0 lists the chats; Bob's room is its only row.
		ListView list = tabList(home, 0);
		waitFor(() -> list.getCount() == 1);
		sendAs(bob, room, "yo", null);
		waitFor(() -> row(list, 0, R.id.badge).getVisibility() == View.VISIBLE);
		// One unread message gives a badge of 1, and the row shows that message as the latest.
		assertEquals("1", ((TextView) row(list, 0, R.id.badge)).getText().toString());
		assertEquals("yo", ((TextView) row(list, 0, R.id.lastMessage)).getText().toString());
		click(list, 0);
		start(ConversationDetailActivity.class, nextStarted(ConversationDetailActivity.class));
		// Opening the conversation must hide the badge and reset the stored count to 0.
		waitFor(() -> row(list, 0, R.id.badge).getVisibility() == View.GONE);
		waitValue("messageCounts/" + me.getObjectId() + "/" + room.roomId + "/count", 0);
	}

	@Test
	public void reopenedConversationShowsNewestAndOverscrollAtTopLoadsOlder() {
		TCUser bob = session("Bob").get(0);
		TCFirebaseChatRoom room = await(fb.createChatRoomWithPeer(bob.toContact()));
		long t0 = System.currentTimeMillis() - 3600000L;
		// Twenty-five messages one second apart, starting an hour ago. Waiting for m24 as the
		// room's last message shows the final update has landed.
		for (int i = 0; i < 25; i++) sendAs(bob, room, "m" + i, t0 + i * 1000L);
		waitValue("rooms/" + room.roomId + "/lastChatMessage/message", "m24");
		ActivityController<ConversationDetailActivity> first = Robolectric.buildActivity(ConversationDetailActivity.class,
				ConversationDetailActivity.buildIntent(app, room)).setup();
		ListView firstList = (ListView) first.get().findViewById(R.id.conversationMessagesFragment);
		// The first opening must load back to at least m5 and be scrolled to the bottom before it
		// is closed.
		waitFor(() -> positionOf(firstList, o -> "m5".equals(msg(o))) >= 0
				&& firstList.getLastVisiblePosition() == firstList.getCount() - 1);
		first.pause().stop().destroy();
		// Opened again: the messages are there at once and the newest shows at the bottom.
		ListView list = (ListView) open(room).findViewById(R.id.conversationMessagesFragment);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		assertTrue(list.getFirstVisiblePosition() > 0);
		assertEquals("m24", msg(list.getItemAtPosition(list.getLastVisiblePosition())));
		// m4 is not loaded, so the reopened list holds only the newest page.
		assertEquals(-1, positionOf(list, o -> "m4".equals(msg(o))));
		list.setSelection(0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
		// Drags down from y=50 to y=400 in 20-pixel steps while the list is at its top. This
		// overscrolls the list, which must fetch older messages back to m0.
		for (int y = 60; y <= 400; y += 20) list.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 50, 400, 0));
		waitFor(() -> positionOf(list, o -> "m0".equals(msg(o))) >= 0);
		// The place is kept: the message that was at the top is still on screen.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		int m5 = positionOf(list, o -> "m5".equals(msg(o)));
		assertTrue(list.getFirstVisiblePosition() <= m5 && m5 <= list.getLastVisiblePosition());
	}

	@Test
	public void newGroupChat() {
		List<TCUser> f = session("Bob", "Cid");
		HomeActivity home = start(HomeActivity.class, null);
		// Row 0 of the contacts tab holds the new-group button.
		row(tabList(home, 1), 0, R.id.newGroupChat).performClick();
		Intent pick = nextStarted(SelectContactsActivity.class);
		SelectContactsActivity select = start(SelectContactsActivity.class, pick);
		ListView contacts = (ListView) select.findViewById(R.id.list);
		// Only Bob, f.get(0), is picked.
		click(contacts, positionOf(contacts, o -> f.get(0).getObjectId().equals(((com.pelteza.lolchat.model.TCContact) o).userId)));
		select.findViewById(R.id.start).performClick();
		// The picker's result is handed back to the home screen by hand, so the home screen can
		// create the room.
		shadowOf(home).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		Intent intent = nextStarted(ConversationDetailActivity.class);
		TCFirebaseChatRoom room = BaseModelActivity.extractResult(intent);
		assertEquals(me.getObjectId(), room.roomAdminId);
		assertTrue(room.isGroupChat());
		waitValue("rooms/" + room.roomId + "/roomAdminId", me.getObjectId());
		// Two members: Bob plus Ann, the admin.
		assertEquals(2, ((Map<?, ?>) value("rooms/" + room.roomId + "/roomMembers")).size());
		assertEquals(true, value("userRooms/" + f.get(0).getObjectId() + "/" + room.roomId));
		start(ConversationDetailActivity.class, intent);
	}

	@Test
	public void groupSettingsByAdmin() {
		// A member who is not a contact of the admin (with a phone number, as the empty address
		// book's query matches the users who have none).
		TCUser dee = signUp("Dee");
		dee.set_intPhoneNumber("1999" + System.nanoTime() % 10_000_000);
		await(dee.saveInBackground());
		List<TCUser> f = session("Bob", "Cid");
		TCUser cid = f.get(1);
		// Ann is admin of a room with Bob, Cid and Dee.
		TCFirebaseChatRoom room = group(me.getObjectId(), f.get(0), cid, dee);
		ConversationDetailActivity chat = open(room);
		shadowOf(chat).clickMenuItem(R.id.action_settings);
		Intent settings = nextStarted(GroupProfileActivity.class);
		GroupProfileActivity gp = start(GroupProfileActivity.class, settings);
		// rename
		gp.findViewById(R.id.groupName).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The rename dialog's OK button starts disabled with the field empty.
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		((EditText) shadowOf(dialog).getView()).setText("Squad");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Squad", ((TextView) gp.findViewById(R.id.groupName)).getText().toString());
		// sound
		gp.findViewById(R.id.groupSound).performClick();
		Intent pick = nextStarted(PickSoundActivity.class);
		PickSoundActivity ps = start(PickSoundActivity.class, pick);
		// Sound position 2 is stored as Bell, which is checked at the end.
		click((ListView) ps.findViewById(R.id.list), 2);
		shadowOf(ps).clickMenuItem(R.id.action_done);
		shadowOf(gp).receiveResult(pick, shadowOf(ps).getResultCode(), shadowOf(ps).getResultIntent());
		// members: drop Cid
		gp.findViewById(R.id.editMembers).performClick();
		Intent members = nextStarted(SelectContactsActivity.class);
		SelectContactsActivity select = start(SelectContactsActivity.class, members);
		ListView contacts = (ListView) select.findViewById(R.id.list);
		click(contacts, positionOf(contacts, o -> cid.getObjectId().equals(((com.pelteza.lolchat.model.TCContact) o).userId)));
		shadowOf(select).clickMenuItem(R.id.action_done);
		shadowOf(gp).receiveResult(members, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		// Four members minus Cid leaves three rows: Ann, Bob and Dee.
		assertEquals(3, ((ViewGroup) gp.findViewById(R.id.members)).getChildCount());
		shadowOf(gp).clickMenuItem(R.id.action_done);
		shadowOf(chat).receiveResult(settings, shadowOf(gp).getResultCode(), shadowOf(gp).getResultIntent());
		assertEquals("Squad", chat.getTitle().toString());
		waitValue("rooms/" + room.roomId + "/roomName", "Squad");
		assertEquals("Bell", value("rooms/" + room.roomId + "/roomSound"));
		// updateChatRoom removes a dropped member from the room's members and also from his own
		// chat list.
		assertNull(value("rooms/" + room.roomId + "/roomMembers/" + cid.getObjectId()));
		assertNull(value("userRooms/" + cid.getObjectId() + "/" + room.roomId));
		// Dee is not a contact and so not in the picker, yet she must keep her membership.
		assertEquals(dee.getFullName(), value("rooms/" + room.roomId + "/roomMembers/" + dee.getObjectId()));
	}

	/**
	 * Opens the first row's long-press menu and picks an option by index. As the tests below use
	 * it, option 1 toggles mute, and option 0 deletes the room for an admin or leaves it for a
	 * member.
	 */
	private void longPress(ListView list, int option) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
	}

	@Test
	public void muteUnmuteAndDeleteFromChatsTab() {
		TCUser bob = session("Bob").get(0);
		TCFirebaseChatRoom room = group(me.getObjectId(), bob);
		ListView list = tabList(start(HomeActivity.class, null), 0);
		waitFor(() -> list.getCount() == 1);
		longPress(list, 1);
		waitValue("rooms/" + room.roomId + "/roomMutedMembers/" + me.getObjectId(), true);
		assertEquals(View.VISIBLE, row(list, 0, R.id.muted).getVisibility());
		longPress(list, 1);
		// Unmuting the only muted member leaves an empty mutes map, which Firebase does not store,
		// so the path reads back as null.
		waitValue("rooms/" + room.roomId + "/roomMutedMembers", null);
		assertEquals(View.GONE, row(list, 0, R.id.muted).getVisibility());
		// Ann is admin, so option 0 deletes the room for everyone, Bob's chat list included.
		longPress(list, 0);
		waitFor(() -> list.getCount() == 0);
		waitValue("rooms/" + room.roomId, null);
		assertNull(value("userRooms/" + bob.getObjectId() + "/" + room.roomId));
	}

	@Test
	public void leaveGroupFromChatsTab() {
		TCUser bob = session("Bob").get(0);
		// Bob is admin. Ann is passed as a member because the hand-built room adds no one else.
		TCFirebaseChatRoom room = group(bob.getObjectId(), bob, me);
		ListView list = tabList(start(HomeActivity.class, null), 0);
		waitFor(() -> list.getCount() == 1);
		// As a plain member, Ann leaves the group: she drops from the room's members while Bob
		// stays.
		longPress(list, 0);
		waitFor(() -> list.getCount() == 0);
		waitValue("rooms/" + room.roomId + "/roomMembers/" + me.getObjectId(), null);
		assertEquals(bob.getFullName(), value("rooms/" + room.roomId + "/roomMembers/" + bob.getObjectId()));
	}

	@Test
	public void notificationUnlessActiveOrMuted() {
		TCUser bob = session("Bob").get(0);
		TCFirebaseChatRoom room = await(fb.createChatRoomWithPeer(bob.toContact()));
		NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		String last = "rooms/" + room.roomId + "/lastChatMessage/message";
		// Sent through this client, a server-time message first carries the client's estimate, which
		// may fall before the notifier's start; another member's device writes it as the server stores it.
		sendAs(bob, room, "ping", System.currentTimeMillis());
		waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(bob.getFullName(), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("ping", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// The room's Default sound maps to the raw sound_default resource.
		assertTrue(n.sound.toString().endsWith("/raw/sound_default"));
		assertEquals(ConversationDetailActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// on screen: none
		nm.cancelAll();
		org.robolectric.android.controller.ActivityController<ConversationDetailActivity> c =
				Robolectric.buildActivity(ConversationDetailActivity.class, ConversationDetailActivity.buildIntent(app, room)).setup();
		sendAs(bob, room, "seen", null);
		waitValue(last, "seen");
		// Pausing here leaves the room off screen, so in the muted case only the mute can hold
		// back a notification.
		c.pause();
		// muted: none
		room.setMuted(me.getObjectId(), true);
		await(fb.saveRoom(room));
		sendAs(bob, room, "quiet", null);
		waitValue(last, "quiet");
		// Nothing has been canceled since cancelAll, so zero here covers both the on-screen
		// message and the muted one.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		room.setMuted(me.getObjectId(), false);
		await(fb.saveRoom(room));
		sendAs(bob, room, "again", null);
		// Unmuted and off screen, the next message posts a notification again.
		waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
	}

	@Test
	public void pickSoundWithDoneAndUp() {
		Intent intent = PickSoundActivity.buildIntent(app, PickSoundActivity.class, "Default");
		ActivityController<PickSoundActivity> c = Robolectric.buildActivity(PickSoundActivity.class, intent).setup();
		PickSoundActivity ps = c.get();
		ListView list = (ListView) ps.findViewById(R.id.list);
		// The passed Default is preselected at position 0.
		assertEquals(0, list.getCheckedItemPosition());
		click(list, 2);
		MediaPlayer first = ReflectionHelpers.getField(ps, "currentPlayer");
		click(list, 1);
		// Picking another sound must release the player of the previous one.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertEquals(1, list.getCheckedItemPosition());
		shadowOf(ps).clickMenuItem(R.id.action_done);
		assertEquals(Activity.RESULT_OK, shadowOf(ps).getResultCode());
		// Done returns the checked sound: position 1 is Chime.
		assertEquals("Chime", BaseModelActivity.extractResult(shadowOf(ps).getResultIntent()));
		MediaPlayer last = ReflectionHelpers.getField(ps, "currentPlayer");
		c.pause().stop().destroy();
		// Destroying the picker releases the last player as well.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());
		PickSoundActivity up = start(PickSoundActivity.class, intent);
		click((ListView) up.findViewById(R.id.list), 3);
		// Up finishes the picker with a canceled result, even after a sound was clicked.
		shadowOf(up).clickMenuItem(android.R.id.home);
		assertTrue(up.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(up).getResultCode());
	}

	// ---- rule faults ----

	@Test
	public void timeRowGapCountsFromLastTimeRow() {
		TCUser bob = session("Bob").get(0);
		TCFirebaseChatRoom room = await(fb.createChatRoomWithPeer(bob.toContact()));
		long t0 = System.currentTimeMillis() - 3 * 3600000L, min = 60000L;
		sendAs(bob, room, "x", t0);
		sendAs(bob, room, "y", t0 + 20 * min);
		sendAs(bob, room, "z", t0 + 40 * min);
		ListView list = (ListView) open(room).findViewById(R.id.conversationMessagesFragment);
		waitFor(() -> list.getCount() == 7);
		MessageListItemType T = MessageListItemType.Time, N = MessageListItemType.Name, O = MessageListItemType.Others;
		// y, 20 minutes after x, gets no time row. z, 40 minutes after the time row before x, does
		// get one. The gap is counted from the last time row, not from the previous message.
		assertEquals(java.util.Arrays.asList(T, N, O, O, T, N, O), types(list));
	}

	@Test
	public void publicRoomMessagesTouchNoRoomOrCounts() {
		// No friends are needed; session still signs Ann up and authenticates.
		session();
		String embed = "embed" + System.nanoTime();
		Intent intent = OoyalaVideoPlayerActivity.buildIntent(app, embed);
		ConversationMessageManager manager = new ConversationMessageManager(embed, true);
		// The player's intent carries the room for the embed code, and the manager is public.
		// sendMessage therefore writes only the message.
		manager.sendTextMessage(BaseModelActivity.extractResult(intent), "gg");
		waitFor(() -> manager.getMessageList().size() == 1);
		waitFor(() -> value("messages/" + embed) != null);
		// For a public room, neither a room entry nor an unread count is written.
		assertNull(value("rooms/" + embed));
		assertNull(value("messageCounts/" + me.getObjectId() + "/" + embed));
	}

	private static String msg(Object item) {
		// Returns the text of a message row, or null for time and name rows, so predicates can be
		// run across every row.
		MessageListItem m = (MessageListItem) item;
		return m.getType() == MessageListItemType.Mine || m.getType() == MessageListItemType.Others ? m.getMessage().message : null;
	}
}
