/*
 * Drives the app the way the launcher would: start() builds the launcher intent for HomeActivity,
 * launch() turns each intent into a fully set-up Robolectric activity, and a five-second loop
 * idles the main looper and follows any activity that was started, so the screen kept is the last
 * one launched. It then draws that activity's decor view into a bitmap and walks its view tree
 * with printTexts.
 */
package com.pelteza.lolchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Not a test: the README's start command (mvn -o test -Dtest=StartApp). Launches the launcher
 * activity as Android would, follows the activities it starts, lets the app settle, saves
 * target/screenshot.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), HomeActivity.class);
		Activity activity = launch(intent);
		// This is a fixed 5000 ms window, not a wait for a condition, so every run takes at least
		// five seconds even when the app settles at once.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			// A condition that is always true makes waitFor idle the paused main looper once and
			// return at once, so posted work runs on every pass.
			TestUtil.waitFor(() -> true);
			// getNextStartedActivity consumes the intent it returns, so each started activity is
			// launched only once.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				activity = launch(next);
			}
			Thread.sleep(100);
		}
		View root = activity.getWindow().getDecorView();
		// The size is the decor view's laid-out size from the w360dp-h640dp qualifiers. NATIVE
		// graphics mode lets draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " (target/screenshot.png)");
		printTexts(root);
	}

	@SuppressWarnings("unchecked")
	private static Activity launch(Intent intent) throws Exception {
		// The intent must name an explicit component whose class is on the test classpath. Without
		// a component, getComponent returns null and this line throws.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void printTexts(View view) {
		// Invisible and gone subtrees are skipped whole, and TextViews with empty text print
		// nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
