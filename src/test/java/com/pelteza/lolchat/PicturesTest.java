/*
 * Drives picture flows end to end under Robolectric with native graphics. A JPEG is written to the
 * cache and fed back through a screen's pick dialog. A TransferService that the test starts itself
 * then uploads it, and the result is fetched back over HTTP from the bucket and compared byte for
 * byte. setUp rebinds the transfer SDK's static database to the current application before each
 * test. Each test waits with waitFor on view state or remote values instead of fixed delays,
 * idling the main looper between checks wherever list rows must be laid out first.
 */
package com.pelteza.lolchat;

import static com.pelteza.lolchat.TestUtil.await;
import static com.pelteza.lolchat.TestUtil.signUp;
import static com.pelteza.lolchat.TestUtil.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import bolts.Task;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.pelteza.lolchat.messaging.MessageListItem;
import com.pelteza.lolchat.model.TCFirebaseChatMessage;
import com.pelteza.lolchat.model.TCFirebaseChatRoom;
import com.pelteza.lolchat.model.TCUser;
import com.pelteza.lolchat.service.FirebaseChatService;
import com.pelteza.lolchat.util.BaseModelActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

/** Picture jobs: profile picture and image message uploads to s3rver, image viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesTest {
	/**
	 * Used by the helpers below: jpeg writes into its cache directory, and runTransferService
	 * reads the service starts the shadow of this application recorded.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Contacts queries made by the screens in every test go to ChatTest.NoContacts, registered
		// under the contacts authority.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ChatTest.NoContacts());
		// The SDK keeps its transfer database in a static bound to the first test's application.
		Class<?> dbUtil = Class.forName("com.amazonaws.mobileconnectors.s3.transferutility.TransferDBUtil");
		// The private static is reached through reflection and made writable.
		Field base = dbUtil.getDeclaredField("transferDBBase");
		base.setAccessible(true);
		Object old = base.get(null);
		// When the field already holds a base, its helper is closed before the field is cleared,
		// so the previous application's database is not left open.
		if (old != null) {
			java.lang.reflect.Method close = old.getClass().getMethod("closeDBHelper");
			close.setAccessible(true);
			close.invoke(old);
		}
		// The field is emptied before the constructor runs; the new instance is not kept, so only
		// what construction does on this test's application matters.
		base.set(null, null);
		Constructor<?> c = dbUtil.getDeclaredConstructor(Context.class);
		c.setAccessible(true);
		c.newInstance(app);
	}

	/** A 400x300 JPEG in the app's cache, as the gallery would hand it over. */
	private File jpeg(int color) throws Exception {
		// Height over width is 300/400 = 0.75, so a picture shown at its own aspect ratio keeps
		// that proportion.
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		// nanoTime keeps file names apart when a test writes more than one picture.
		File f = new File(app.getCacheDir(), "pick" + System.nanoTime() + ".jpg");
		try (OutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** Taps "pick photo" in the dialog the screen shows and returns the picture as a file Uri. */
	private void pickImage(Activity activity, File picture) {
		// Item 0 of the most recent alert dialog is the pick-photo choice; the caller must first
		// make the screen open that dialog, or there is no latest dialog to click.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The screen must ask with ACTION_GET_CONTENT; the result is then delivered to that same
		// intent, as if the picker returned the file Uri with RESULT_OK.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
	}

	/** The host's part: Robolectric starts no service, so the TransferService the app asked for runs here. */
	private void runTransferService() {
		// One-slot array so the lambda can keep the intent it found; the wait ends on the first
		// recorded service start.
		Intent[] box = new Intent[1];
		waitFor(() -> (box[0] = shadowOf(app).getNextStartedService()) != null);
		assertEquals(TransferService.class.getName(), box[0].getComponent().getClassName());
		// Builds the service from the app's own intent and calls onStartCommand with flags 0 and
		// start id 1, so the transfer the app queued runs inside the test.
		Robolectric.buildService(TransferService.class, box[0]).create().startCommand(0, 1);
	}

	/** The bucket's address, from the settings. */
	private static String bucketUrl() {
		Context app = RuntimeEnvironment.getApplication();
		// With endpoint E and bucket B this gives E/B/, and object keys are appended directly
		// after the slash.
		return app.getString(R.string.s3_endpoint) + "/" + app.getString(R.string.s3_bucket) + "/";
	}

	private static byte[] get(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Any status other than 200 returns null without reading the body.
		if (con.getResponseCode() != 200) return null;
		try (InputStream in = con.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Copies 8 KiB at a time until read signals end of stream with -1.
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			return out.toByteArray();
		}
	}

	private static Object value(String path) {
		// box[0] holds the value and box[1] is set by either callback, so the wait ends even when
		// the read is cancelled; a missing path and a cancelled read both return null.
		final Object[] box = new Object[2];
		FirebaseChatService.INSTANCE.getRoot().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override public void onDataChange(DataSnapshot s) { box[0] = s.getValue(); box[1] = true; }
			@Override public void onCancelled(FirebaseError e) { box[1] = true; }
		});
		waitFor(() -> box[1] != null);
		return box[0];
	}

	/** Idles the main looper past a frame, so lists lay out their rows. */
	private static void frame() {
		// 20 ms of looper time covers a frame, letting queued layout and image callbacks run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	private static boolean showsPicture(ImageView image) {
		// A ColorDrawable counts as a placeholder, so only a drawable of another kind passes.
		return image.getDrawable() != null && !(image.getDrawable() instanceof ColorDrawable);
	}

	@Test
	public void profilePictureUploadsWithProgress() throws Exception {
		TCUser me = signUp("Pia");
		EditProfileActivity activity = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
		ImageView image = (ImageView) activity.findViewById(R.id.image);
		View mask = activity.findViewById(R.id.imageMask);
		ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progressBar);
		// The mask starts hidden before any picture is chosen.
		assertEquals(View.GONE, mask.getVisibility());

		image.performClick();
		pickImage(activity, jpeg(Color.RED));
		// The scaled JPEG shows at once, masked with progress until the upload is done.
		waitFor(() -> mask.getVisibility() == View.VISIBLE && progress.getVisibility() == View.VISIBLE && image.getDrawable() != null);
		// The upload starts only once the test runs the service, so the mask must still be up
		// until here.
		runTransferService();
		waitFor(() -> mask.getVisibility() == View.GONE && progress.getVisibility() == View.GONE);

		// The profile picture's object key is the user's object id followed by _profile.
		byte[] uploaded = get(bucketUrl() + "" + me.getObjectId() + "_profile");
		assertTrue(uploaded != null && uploaded.length > 0);
		File[] scaled = {null};
		File dir = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), app.getPackageName());
		// The uploaded bytes must equal some file in the app's folder under public Pictures,
		// showing that the saved scaled copy was sent and not the original in the cache directory.
		for (File f : dir.listFiles()) if (java.util.Arrays.equals(Files.readAllBytes(f.toPath()), uploaded)) scaled[0] = f;
		assertTrue("the scaled JPEG was uploaded", scaled[0] != null);
		// The user's profile URL becomes that same object address.
		assertEquals(bucketUrl() + "" + me.getObjectId() + "_profile", me.getProfileURL());
	}

	@Test
	public void imageMessageShowsLocalFileThenUrl() throws Exception {
		TCUser bob = signUp("Bob");
		TCUser me = signUp("Ann");
		// Session models and Firebase authentication are set up before the room is created, so the
		// chat screen opens on an existing room with the first user.
		ChatApp.getInstance().getModel().buildSessionModels(me.getObjectId());
		FirebaseChatService.INSTANCE.authenticate();
		TCFirebaseChatRoom room = await(FirebaseChatService.INSTANCE.createChatRoomWithPeer(bob.toContact()));
		ConversationDetailActivity chat = Robolectric.buildActivity(ConversationDetailActivity.class,
				ConversationDetailActivity.buildIntent(app, room)).setup().get();
		ListView list = (ListView) chat.findViewById(R.id.conversationMessagesFragment);

		chat.findViewById(R.id.camera_button).performClick();
		pickImage(chat, jpeg(Color.BLUE));
		TCFirebaseChatMessage[] sent = {null};
		// Scans every list position and keeps the last image message found; items without a
		// message are skipped.
		waitFor(() -> {
			for (int i = 0; i < list.getCount(); i++) {
				Object item = list.getItemAtPosition(i);
				if (item instanceof MessageListItem && ((MessageListItem) item).getMessage() != null
						&& "image".equals(((MessageListItem) item).getMessage().messageType)) sent[0] = ((MessageListItem) item).getMessage();
			}
			return sent[0] != null;
		});
		// Pending: the row shows the local file under the mask.
		ImageView[] image = {null};
		// Each pass idles a frame first, because the row view exists only after layout; the wait
		// passes when the row shows the local picture with its mask still visible.
		waitFor(() -> {
			frame();
			image[0] = (ImageView) list.findViewById(R.id.image);
			return image[0] != null && list.findViewById(R.id.imageMask).getVisibility() == View.VISIBLE && showsPicture(image[0]);
		});
		// The pending file is the one queued for upload, keyed by the message's unique id.
		File local = ChatApp.getInstance().getPendingMessageManager().getPendingFile(sent[0].uniqueId);

		runTransferService();
		// mediaUrl appears under the message once the upload has finished; value is read again
		// after the wait because the lambda's result is not kept.
		String path = "messages/" + room.roomId + "/" + sent[0].uniqueId + "/mediaUrl";
		waitFor(() -> value(path) != null);
		String url = (String) value(path);
		// The object key is the message's unique id with a .jpg suffix.
		assertEquals(bucketUrl() + "" + sent[0].uniqueId + ".jpg", url);
		// What the other member's device loads.
		assertArrayEquals(Files.readAllBytes(local.toPath()), get(url));
		// Once the URL is set, the row must drop its mask.
		waitFor(() -> {
			frame();
			View mask = list.findViewById(R.id.imageMask);
			return mask != null && mask.getVisibility() == View.GONE;
		});

		// Tapping it opens the viewer on the URL.
		((ImageView) list.findViewById(R.id.image)).performClick();
		Intent viewer = shadowOf(app).getNextStartedActivity();
		assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer intent carries the URL, read back through extractResult.
		assertEquals(url, BaseModelActivity.extractResult(viewer));

		// Opened again, the row shows the whole picture, scaled at its aspect ratio, not a cropped slice.
		ListView again = (ListView) Robolectric.buildActivity(ConversationDetailActivity.class,
				ConversationDetailActivity.buildIntent(app, room)).setup().get().findViewById(R.id.conversationMessagesFragment);
		waitFor(() -> {
			frame();
			return again.findViewById(R.id.image) != null && showsPicture((ImageView) again.findViewById(R.id.image));
		});
		android.graphics.drawable.Drawable shown = ((ImageView) again.findViewById(R.id.image)).getDrawable();
		// The stored height over width must match the shown drawable within 0.05; for a message
		// that records 300 by 400 that is 0.75, so the drawable must fall between 0.70 and 0.80.
		assertEquals((double) sent[0].imageHeight / sent[0].imageWidth, (double) shown.getIntrinsicHeight() / shown.getIntrinsicWidth(), 0.05);
	}

	@Test
	public void imageViewerShowsUrlAndLocalFile() throws Exception {
		File file = jpeg(Color.GREEN);
		// A unique key for each run, so the object cannot be left over from an earlier run.
		String url = bucketUrl() + "viewer" + System.nanoTime() + ".jpg";
		// Puts the JPEG into the bucket directly over HTTP, so this test does not depend on the
		// app's upload path.
		HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
		put.setRequestMethod("PUT");
		put.setDoOutput(true);
		try (OutputStream out = put.getOutputStream()) {
			out.write(Files.readAllBytes(file.toPath()));
		}
		assertEquals(200, put.getResponseCode());

		// The same viewer opens once on the bucket URL and once on the local file path, and each
		// must end up showing a picture rather than a placeholder.
		for (String model : new String[] {url, file.getPath()}) {
			ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class,
					ImageViewerActivity.buildIntent(app, ImageViewerActivity.class, model)).setup().get();
			ImageView image = (ImageView) viewer.findViewById(R.id.image);
			waitFor(() -> {
				frame();
				return showsPicture(image);
			});
		}
	}
}
