/*
 * Exercises sign-in, onboarding, profile editing, contacts, friend requests and invites by driving
 * real screens under Robolectric against a live Parse backend, reading Firebase back where the app
 * mirrors data there. Test data comes from the shared counter seq, so user names, aliases, phone
 * numbers and search tags differ across tests and across runs. AddressBook answers
 * contacts-authority queries from a static list. setUp clears its rows and gate and registers it
 * again before each test, and tests fill rows before starting the screen that reads them. Screens
 * are started directly, and the activities they launch are found through the shadow application's
 * record of started activities.
 */
package com.pelteza.lolchat;

import static com.pelteza.lolchat.TestUtil.await;
import static com.pelteza.lolchat.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.SearchView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import bolts.Task;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.pelteza.lolchat.model.ContactManager;
import com.pelteza.lolchat.model.ContactNumber;
import com.pelteza.lolchat.model.TCContact;
import com.pelteza.lolchat.model.TCFriendRequest;
import com.pelteza.lolchat.model.TCUser;
import com.pelteza.lolchat.service.FirebaseChatService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

/** Sign-in, profile, contacts, friend requests and invite jobs against Parse Server from stubs/start.sh. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/** The device's address book: phone rows {number, type, name, times contacted}, sorted as asked. */
	public static class AddressBook extends ContentProvider {
		/**
		 * Static, so rows a test adds reach whatever provider instance the app queries; setUp
		 * clears them.
		 */
		static final List<Object[]> rows = new ArrayList<>();
		/** When set, reading waits for it, as a slow device would. */
		static CountDownLatch gate;
		/**
		 * Maps column names to row positions; query can only serve projection and sort columns
		 * listed here, since indexOf gives -1 for any other.
		 */
		static final List<String> COLS = Arrays.asList(Phone.NUMBER, Phone.TYPE, Phone.DISPLAY_NAME, Phone.TIMES_CONTACTED);

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String order) {
			try {
				// Blocks the querying thread until the latch is counted down; the test that sets
				// it relies on the query running off the test thread, or starting the screen would
				// never return.
				if (gate != null) gate.await();
			} catch (InterruptedException e) {
				// query cannot throw a checked exception, so the interruption is rethrown
				// unchecked.
				throw new RuntimeException(e);
			}
			List<Object[]> sorted = new ArrayList<>(rows);
			if (order != null) {
				// Only the first word of the sort order picks the column, and rows are compared by
				// their string form in ascending order, with no direction word applied; times
				// contacted 1, 9, 5 sort as 1, 5, 9, though 10 would sort before 9.
				int k = COLS.indexOf(order.split(" ")[0]);
				sorted.sort(Comparator.comparing(r -> String.valueOf(r[k])));
			}
			// The cursor has exactly the requested columns, and each output row copies the value
			// from the matching COLS position.
			MatrixCursor c = new MatrixCursor(p);
			for (Object[] r : sorted) {
				Object[] out = new Object[p.length];
				for (int i = 0; i < p.length; i++) out[i] = r[COLS.indexOf(p[i])];
				c.addRow(out);
			}
			return c;
		}
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Starts at the current millisecond count modulo 1,000,000, times ten (123456 becomes
	 * 1234560), so separate runs against the same server begin from different values.
	 */
	private static final AtomicLong seq = new AtomicLong(System.currentTimeMillis() % 1_000_000 * 10);
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		AddressBook.rows.clear();
		AddressBook.gate = null;
		Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
	}

	// ---- data the tests make ----

	/** A fresh US number, digits only (as normNumber gives it). */
	private static String phone() {
		// Keeps the last seven digits of the next counter value behind 1555: 1234561 gives
		// 15551234561, eleven digits in all.
		return String.format("1555%07d", seq.incrementAndGet() % 10_000_000);
	}

	/** Signs up a user with a finished profile; it becomes the current user. */
	private static TCUser user(String first, String last) {
		TCUser u = new TCUser();
		// One counter value makes username, alias and phone unique together; the alias is the
		// lower-cased first name plus that value.
		String n = "" + seq.incrementAndGet();
		u.setUsername(first + n);
		u.setPassword("pw");
		u.set_firstName(first);
		u.set_lastName(last);
		u.set_alias(first.toLowerCase() + n);
		u.set_intPhoneNumber(phone());
		// Completed onboarding lets the home screen open without routing to profile creation.
		u.set_onboardingStatus(TCUser.TCOnboardingStatusCompleted);
		await(u.signUpInBackground());
		return u;
	}

	private static void request(TCUser from, TCUser to, String state) {
		// Stores a request in the given state straight on the server without any screen, so tests
		// can start with friends or pending requests already in place.
		TCFriendRequest r = new TCFriendRequest();
		r.set_requestor(from);
		r.set_requested(to);
		r.set_state(state);
		await(r.saveInBackground());
	}

	/** Logs u in and starts its session models with contacts loaded. */
	private static ContactManager session(TCUser u) {
		// Logs in with the fixed password every user made by user() has, then builds session
		// models for that id.
		await(ParseUser.logInInBackground(u.getUsername(), "pw"));
		ChatApp.getInstance().getModel().buildSessionModels(u.getObjectId());
		ContactManager contacts = ChatApp.getInstance().getModel().getContactManager();
		contacts.load();
		// Waits until loading finishes, so callers see contacts already in the manager.
		waitFor(() -> !contacts.isLoading());
		return contacts;
	}

	private static List<TCFriendRequest> requestsTo(TCUser u) {
		// Returns all requests whose requested user is u, whatever their state or requestor.
		return await(ParseQuery.getQuery(TCFriendRequest.class).whereEqualTo(TCFriendRequest.KEY_requested, u).findInBackground());
	}

	// ---- driving screens ----

	private static <T extends Activity> T start(Class<T> klass) {
		// setup takes the activity through create, start and resume before returning it.
		return Robolectric.buildActivity(klass).setup().get();
	}

	private Intent nextStarted(Class<?> klass) {
		Intent[] box = new Intent[1];
		// Waits for the next recorded activity start and consumes it; a null class skips the
		// check, as for the SMS intent, which names no component.
		waitFor(() -> (box[0] = shadowOf(app).getNextStartedActivity()) != null);
		if (klass != null) assertEquals(klass.getName(), box[0].getComponent().getClassName());
		return box[0];
	}

	private static void waitToast(int resId) {
		String text = RuntimeEnvironment.getApplication().getString(resId);
		// Compares only against the latest toast; tests reset ShadowToast before expecting the
		// same text again, so an older toast cannot satisfy the wait.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void signIn(String typed) {
		// Each call opens a fresh welcome screen, types the number exactly as given and taps sign
		// in, leaving normalisation to the app.
		WelcomeActivity w = start(WelcomeActivity.class);
		((EditText) w.findViewById(R.id.phoneNumber)).setText(typed);
		w.findViewById(R.id.signIn).performClick();
	}

	private static View tab(HomeActivity home, int tab) {
		// Pager fragments are found by the tag FragmentPagerAdapter gives them,
		// android:switcher:<pager id>:<position>; position 1 is Contacts and 4 is Profile, per the
		// titles checked in appStartRoutesBySignInAndProfile.
		return home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static List<String> contactNames(ListView list) {
		// Reads adapter items rather than views, so rows off screen still count; header rows and
		// other item types add nothing, so indexes here can differ from list positions.
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof TCContact) names.add(((TCContact) item).name);
			if (item instanceof ContactNumber) names.add(((ContactNumber) item).displayName);
		}
		return names;
	}

	private static View row(ListView list, int position, int id) {
		// Builds a new row from the adapter with no view to recycle; clicking it runs the
		// adapter's listeners, and a later call shows what the adapter now holds.
		return list.getAdapter().getView(position, null, list).findViewById(id);
	}

	// ---- jobs ----

	@Test
	public void appStartRoutesBySignInAndProfile() {
		start(HomeActivity.class);
		// With nobody signed in, the home screen sends the user to welcome.
		nextStarted(WelcomeActivity.class);

		TCUser me = user("Una", "Start");
		me.set_onboardingStatus(TCUser.TCOnboardingStatusValidatedPhoneNumber);
		await(me.saveInBackground());
		// A user whose phone is validated but whose profile is unfinished goes to profile
		// creation, and home finishes itself.
		assertTrue(start(HomeActivity.class).isFinishing());
		nextStarted(CreateProfileActivity.class);

		me.set_onboardingStatus(TCUser.TCOnboardingStatusCompleted);
		await(me.saveInBackground());
		session(me);
		HomeActivity home = start(HomeActivity.class);
		assertFalse(home.isFinishing());
		// The first child of the tabs view holds one text view per tab; these titles fix the
		// positions tab() relies on.
		ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.tabs)).getChildAt(0);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < strip.getChildCount(); i++) titles.add(((TextView) strip.getChildAt(i)).getText().toString());
		assertEquals(Arrays.asList("Chats", "Contacts", "Feeds", "Streams", "Profile"), titles);
		waitFor(() -> tab(home, 4) != null && "Una".equals(text(tab(home, 4), R.id.firstName)));
	}

	@Test
	public void signInSignsUpNewNumberAndLogsInReturningOne() {
		String number = phone();
		// The number is typed with a plus sign and spaces, so 15551234561 is entered as +1 555
		// 1234561; it must come back as digits only, split into country code 1 and the other ten
		// digits.
		signIn("+1 " + number.substring(1, 4) + " " + number.substring(4));
		nextStarted(CreateProfileActivity.class);
		TCUser me = TCUser.get();
		String id = me.getObjectId();
		assertEquals(number, me.getUsername());
		assertEquals(number, me.get_intPhoneNumber());
		assertEquals("1", me.get_countryCode());
		assertEquals(number.substring(1), me.get_phone());
		// A new number is signed up and left at the validated-phone stage, which is why profile
		// creation opens.
		assertEquals(TCUser.TCOnboardingStatusValidatedPhoneNumber, me.get_onboardingStatus());

		me.set_firstName("Ret");
		me.set_alias("ret" + number);
		me.set_onboardingStatus(TCUser.TCOnboardingStatusCompleted);
		await(me.saveInBackground());
		await(ParseUser.logOutInBackground());

		// Signing in with the same number in another form logs into the same account, and a
		// completed profile goes straight home.
		signIn("+" + number);
		nextStarted(HomeActivity.class);
		assertEquals(id, TCUser.getId());
		assertEquals(TCUser.TCOnboardingStatusCompleted, TCUser.get().get_onboardingStatus());
		assertTrue(ChatApp.getInstance().getModel().getContactManager() != null);
	}

	@Test
	public void signInAddsSimCountryCodeToLocalNumber() {
		// With a GB SIM, a number typed without a country code gets 44 in front: a fresh phone
		// 15551234561 gives local 7700234561, typed as 7700 234561 and stored as 447700234561.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("gb");
		String local = "7700" + phone().substring(5);
		signIn(local.substring(0, 4) + " " + local.substring(4));
		nextStarted(CreateProfileActivity.class);
		assertEquals("44" + local, TCUser.get().get_intPhoneNumber());
		assertEquals("44", TCUser.get().get_countryCode());
		assertEquals(local, TCUser.get().get_phone());
	}

	@Test
	public void signInRefusesEmptyNumber() {
		// Whitespace-only input counts as empty, so no screen starts and no user is created.
		signIn("  ");
		waitToast(R.string.phone_number_empty);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(TCUser.get());
	}

	@Test
	public void createProfileChecksAliasAndNamesThenStartsChatting() {
		TCUser other = user("Tak", "En");
		TCUser me = user("Tmp", "Me");
		// The profile is taken back to the validated-phone stage, with no first name or alias,
		// before the screen opens.
		me.remove(TCUser.KEY_firstName);
		me.remove(TCUser.KEY_alias);
		me.set_onboardingStatus(TCUser.TCOnboardingStatusValidatedPhoneNumber);
		await(me.saveInBackground());
		session(me);

		CreateProfileActivity c = start(CreateProfileActivity.class);
		View check = c.findViewById(R.id.checkAvailability);
		// Each check reports the first problem found: first an empty alias, then an empty first
		// name, then an alias another user already holds.
		check.performClick();
		waitToast(R.string.username_cannot_empty);
		((EditText) c.findViewById(R.id.alias)).setText(other.get_alias());
		check.performClick();
		waitToast(R.string.firstname_cannot_empty);
		((EditText) c.findViewById(R.id.firstName)).setText("Mia");
		check.performClick();
		waitToast(R.string.username_conflict_message);

		String alias = "mia" + seq.incrementAndGet();
		((EditText) c.findViewById(R.id.alias)).setText(alias);
		check.performClick();
		// A free alias saves the profile as completed and reveals the start chatting button.
		waitFor(() -> c.findViewById(R.id.startChatting).getVisibility() == View.VISIBLE);
		TCUser saved = (TCUser) await(TCUser.getQuery().getInBackground(me.getObjectId()));
		assertEquals(alias, saved.get_alias());
		assertEquals(TCUser.TCOnboardingStatusCompleted, saved.get_onboardingStatus());
		Object[] fbAlias = new Object[2];
		// The alias is also written to Firebase under users/<id>/alias; index 1 marks that the
		// read finished, whichever callback ran.
		FirebaseChatService.INSTANCE.getRoot().child("users").child(me.getObjectId()).child("alias")
				.addListenerForSingleValueEvent(new ValueEventListener() {
					@Override public void onDataChange(DataSnapshot s) { fbAlias[0] = s.getValue(); fbAlias[1] = true; }
					@Override public void onCancelled(FirebaseError e) { fbAlias[1] = true; }
				});
		waitFor(() -> fbAlias[1] != null);
		assertEquals(alias, fbAlias[0]);

		c.findViewById(R.id.startChatting).performClick();
		nextStarted(HomeActivity.class);
		// Starting to chat opens home and closes profile creation.
		assertTrue(c.isFinishing());
	}

	@Test
	public void profileTabShowsUserAndEditProfileSavesAndCloses() {
		TCUser me = user("Eve", "Edit");
		session(me);
		ActivityController<HomeActivity> hc = Robolectric.buildActivity(HomeActivity.class).setup();
		waitFor(() -> tab(hc.get(), 4) != null);
		View profile = tab(hc.get(), 4);
		assertEquals("Eve", text(profile, R.id.firstName));
		assertEquals("Edit", text(profile, R.id.lastName));
		assertEquals(me.get_alias(), text(profile, R.id.alias));

		profile.findViewById(R.id.actionButton).performClick();
		// The edit button only records its intent, so the test builds the activity from that
		// intent itself.
		EditProfileActivity e = Robolectric.buildActivity(EditProfileActivity.class, nextStarted(EditProfileActivity.class)).setup().get();
		EditText first = (EditText) e.findViewById(R.id.firstName);
		assertEquals("Eve", first.getText().toString());
		first.setText("Eva");
		// On this screen the check button saves the profile and closes the screen.
		e.findViewById(R.id.checkAvailability).performClick();
		waitFor(e::isFinishing);
		assertEquals("Eva", ((TCUser) await(TCUser.getQuery().getInBackground(me.getObjectId()))).get_firstName());

		// Pausing and resuming home makes the profile tab show the new name in the same view.
		hc.pause().resume();
		assertEquals("Eva", text(profile, R.id.firstName));
	}

	@Test
	public void contactsTabListsAddressBookMatchesAndFriendsThenOpensChat() {
		TCUser bob = user("Bob", "Book");
		TCUser cat = user("Cat", "Friend");
		TCUser dan = user("Dan", "Pending");
		TCUser me = user("Meg", "Self");
		String b = bob.get_intPhoneNumber();
		// The number is entered in address-book format with a plus sign, brackets and a space, so
		// the match depends on the app reducing it to digits.
		AddressBook.rows.add(new Object[]{"+1 (" + b.substring(1, 4) + ") " + b.substring(4), Phone.TYPE_MOBILE, "Bobby", 0});
		// The user's own number is also in the address book, and the list must leave it out.
		AddressBook.rows.add(new Object[]{"+" + me.get_intPhoneNumber(), Phone.TYPE_MOBILE, "Me", 0});
		// One accepted friend, who should be listed, and one pending requester, who should not.
		request(cat, me, TCFriendRequest.FriendRequestStatusAccepted);
		request(dan, me, TCFriendRequest.FriendRequestStatusPending);
		await(ParseUser.logInInBackground(me.getUsername(), "pw"));
		ChatApp.getInstance().getModel().buildSessionModels(me.getObjectId());

		// The gate holds back the address book read so the progress bar can be seen before
		// contacts arrive; countDown lets loading finish.
		AddressBook.gate = new CountDownLatch(1);
		HomeActivity home = start(HomeActivity.class);
		ListView list = tab(home, 1).findViewById(R.id.list);
		View progress = tab(home, 1).findViewById(R.id.progressBar);
		assertEquals(View.VISIBLE, progress.getVisibility());
		AddressBook.gate.countDown();
		// Exactly two entries: the address book match and the accepted friend.
		waitFor(() -> contactNames(list).size() == 2);
		assertTrue(contactNames(list).containsAll(Arrays.asList(bob.getFullName(), cat.getFullName())));
		assertEquals(View.GONE, progress.getVisibility());

		// contactNames skips header rows, so the header count is added to turn its index into a
		// list position.
		int pos = contactNames(list).indexOf(bob.getFullName()) + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
		nextStarted(ConversationDetailActivity.class);
	}

	@Test
	public void findFriendsLeavesOutSelfAndContactsAndReportsAlreadySent() {
		// A unique tag used as every user's last name makes the search return only the users made
		// here.
		String tag = "Q" + seq.incrementAndGet();
		TCUser xia = user("Xia", tag);
		TCUser yan = user("Yan", tag);
		TCUser fay = user("Fay", tag);
		TCUser me = user("Moe", tag);
		request(fay, me, TCFriendRequest.FriendRequestStatusAccepted);
		request(yan, me, TCFriendRequest.FriendRequestStatusPending);
		session(me);

		FindFriendActivity f = start(FindFriendActivity.class);
		f.search.setQuery(tag, true);
		waitFor(() -> f.list.getAdapter() != null);
		List<String> names = contactNames(f.list);
		// Self and the accepted friend are left out; the user whose request is still pending is
		// listed.
		assertEquals(2, names.size());
		assertTrue(names.containsAll(Arrays.asList(xia.getFullName(), yan.getFullName())));

		int x = names.indexOf(xia.getFullName());
		// Sending shows the sent toast, disables the row's button and stores one request to that
		// user, with the current user as requestor.
		row(f.list, x, R.id.cta).performClick();
		waitToast(R.string.sent);
		assertFalse(row(f.list, x, R.id.cta).isEnabled());
		assertEquals(1, requestsTo(xia).size());
		assertEquals(me.getObjectId(), requestsTo(xia).get(0).get_requestor().getObjectId());

		ShadowToast.reset();
		// A second tap on the same user and a tap on the user who already asked are both answered
		// with already sent, and neither creates a request.
		row(f.list, x, R.id.cta).performClick();
		waitToast(R.string.already_sent);
		ShadowToast.reset();
		row(f.list, names.indexOf(yan.getFullName()), R.id.cta).performClick();
		waitToast(R.string.already_sent);
		assertEquals(1, requestsTo(xia).size());
		assertEquals(0, requestsTo(yan).size());
	}

	@Test
	public void findFriendsRequestThatFailsCanBeSentAgain() {
		String tag = "F" + seq.incrementAndGet();
		TCUser zed = user("Zed", tag);
		TCUser me = user("Meg", tag);
		session(me);
		FindFriendActivity f = start(FindFriendActivity.class);
		f.search.setQuery(tag, true);
		waitFor(() -> f.list.getAdapter() != null && f.list.getCount() == 1);
		// Zed's account is gone by the time the request is sent.
		await(ParseUser.logInInBackground(zed.getUsername(), "pw"));
		// The deletion is done while logged in as that user, and the test then logs back in as
		// itself before tapping.
		await(ParseUser.getCurrentUser().deleteInBackground());
		await(ParseUser.logInInBackground(me.getUsername(), "pw"));
		row(f.list, 0, R.id.cta).performClick();
		waitToast(R.string.something_went_wrong);
		// After the failure the button is enabled again, so the request can be retried.
		assertTrue(row(f.list, 0, R.id.cta).isEnabled());
	}

	@Test
	public void friendRequestsShowBadgeAcceptAndDeny() {
		TCUser ana = user("Ana", "Req");
		TCUser ben = user("Ben", "Req");
		TCUser me = user("Mo", "Req");
		request(ana, me, TCFriendRequest.FriendRequestStatusPending);
		request(ben, me, TCFriendRequest.FriendRequestStatusPending);
		ContactManager contacts = session(me);

		HomeActivity home = start(HomeActivity.class);
		TextView badge = tab(home, 1).findViewById(R.id.friendRequestsBadge);
		// The contacts tab badge shows the number of pending requests, here 2.
		waitFor(() -> badge.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString()));

		FriendRequestsActivity fr = start(FriendRequestsActivity.class);
		waitFor(() -> fr.list.getAdapter() != null && fr.list.getCount() == 2);
		// Row order is not fixed, so each row is told apart by its requestor: the first user's
		// request is accepted and the second's denied.
		for (int i = 0; i < 2; i++) {
			TCFriendRequest r = (TCFriendRequest) fr.list.getItemAtPosition(i);
			boolean isAna = r.get_requestor().getObjectId().equals(ana.getObjectId());
			assertEquals(isAna ? ana.getFullName() : ben.getFullName(), ((TextView) row(fr.list, i, R.id.name)).getText().toString());
			row(fr.list, i, isAna ? R.id.accept : R.id.deny).performClick();
			waitToast(isAna ? R.string.accepted : R.string.denied);
		}
		// Accepting adds the requestor to contacts; denying does not, and leaves only the accepted
		// request on the server.
		waitFor(() -> contacts.getContact(ana.getObjectId()) != null);
		assertNull(contacts.getContact(ben.getObjectId()));
		List<TCFriendRequest> left = requestsTo(me);
		assertEquals(1, left.size());
		assertEquals(TCFriendRequest.FriendRequestStatusAccepted, left.get(0).get_state());
	}

	@Test
	public void friendRequestActionsThatFailLeaveTheRequestToActOnAgain() {
		TCUser ana = user("Ana", "Gone");
		TCUser ben = user("Ben", "Gone");
		TCUser me = user("Mo", "Gone");
		request(ana, me, TCFriendRequest.FriendRequestStatusPending);
		request(ben, me, TCFriendRequest.FriendRequestStatusPending);
		ContactManager contacts = session(me);
		FriendRequestsActivity fr = start(FriendRequestsActivity.class);
		waitFor(() -> fr.list.getAdapter() != null && fr.list.getCount() == 2);
		// Both requests are withdrawn before they are answered.
		for (TCFriendRequest r : requestsTo(me)) await(r.deleteInBackground());
		// Row 0 is accepted and row 1 denied; each fails with the generic error toast and keeps
		// its button enabled.
		for (int i = 0; i < 2; i++) {
			int button = i == 0 ? R.id.accept : R.id.deny;
			ShadowToast.reset();
			row(fr.list, i, button).performClick();
			waitToast(R.string.something_went_wrong);
			assertTrue(row(fr.list, i, button).isEnabled());
		}
		assertTrue(requestsTo(me).isEmpty());
		assertNull(contacts.getContact(ana.getObjectId()));
	}

	@Test
	public void inviteOrdersByTimesContactedFiltersCountsAndDraftsOneSms() {
		// Times contacted are 1, 9 and 5; the third number is a home number rather than a mobile
		// one.
		AddressBook.rows.add(new Object[]{"+15550000001", Phone.TYPE_MOBILE, "Al", 1});
		AddressBook.rows.add(new Object[]{"+15550000002", Phone.TYPE_MOBILE, "Bo", 9});
		AddressBook.rows.add(new Object[]{"+15550000003", Phone.TYPE_HOME, "Cy", 5});
		TCUser me = user("Ivy", "Inv");
		session(me);

		InviteActivity inv = start(InviteActivity.class);
		ListView list = (ListView) inv.findViewById(R.id.list);
		waitFor(() -> list.getCount() == 3);
		// Listed by times contacted, most first: 9, 5, 1. No column the provider sorts on
		// ascending gives this order, so it comes from the app's own ordering.
		assertEquals(Arrays.asList("Bo", "Cy", "Al"), contactNames(list));

		SearchView search = (SearchView) inv.findViewById(R.id.search);
		// Searching for C leaves only Cy, and clearing the search brings all three back.
		search.setQuery("C", false);
		waitFor(() -> contactNames(list).equals(Arrays.asList("Cy")));
		search.setQuery("", false);
		waitFor(() -> list.getCount() == 3);

		// Picks positions 0 and 2, Bo and Al; the id passed is the position.
		for (int pos : new int[]{0, 2}) list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		assertEquals("2", text(inv.getWindow().getDecorView(), R.id.contactCount));
		assertEquals(View.VISIBLE, inv.findViewById(R.id.start).getVisibility());
		inv.findViewById(R.id.start).performClick();
		Intent sms = nextStarted(null);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// Numbers are joined with semicolons in picking order, Bo then Al.
		assertEquals("smsto:+15550000002;+15550000001", sms.getDataString());
		// The message body names the sender's alias.
		assertTrue(sms.getStringExtra("sms_body").contains(me.get_alias()));
	}

	@Test
	public void invitePicksHiddenBySearchStayPicked() {
		AddressBook.rows.add(new Object[]{"+15550000001", Phone.TYPE_MOBILE, "Al", 1});
		AddressBook.rows.add(new Object[]{"+15550000002", Phone.TYPE_MOBILE, "Bo", 9});
		AddressBook.rows.add(new Object[]{"+15550000003", Phone.TYPE_HOME, "Cy", 5});
		session(user("Ivy", "Inv"));
		InviteActivity inv = start(InviteActivity.class);
		ListView list = (ListView) inv.findViewById(R.id.list);
		waitFor(() -> list.getCount() == 3);
		// Picks Bo and Al before filtering.
		for (int pos : new int[]{0, 2}) list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);

		SearchView search = (SearchView) inv.findViewById(R.id.search);
		search.setQuery("C", false);
		waitFor(() -> contactNames(list).equals(Arrays.asList("Cy")));
		// Under the filter Cy sits at position 0 but is not checked, because picks follow the
		// contact, not the row position Bo held.
		assertFalse(list.isItemChecked(0));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The count includes the two picks hidden by the search, so it reads 3.
		assertEquals("3", text(inv.getWindow().getDecorView(), R.id.contactCount));
		search.setQuery("", false);
		waitFor(() -> list.getCount() == 3);
		// After clearing, all three rows show as checked.
		for (int i = 0; i < 3; i++) assertTrue(list.isItemChecked(i));
		inv.findViewById(R.id.start).performClick();
		// Recipients follow picking order, Bo, Al, then Cy, not the list order Bo, Cy, Al.
		assertEquals("smsto:+15550000002;+15550000001;+15550000003", nextStarted(null).getDataString());
	}
}
