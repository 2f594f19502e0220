/*
 * Drives the welcome screen under Robolectric and checks where a sign-in click is reported. The
 * Grab log tag must show the activity's lifecycle calls around the click event, Mixpanel's local
 * event database must end up holding the event from two separate screens, and the Adjust log must
 * name it. It also checks that a span on the screen title sets the app's font.
 */
package com.pelteza.lolchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Job 25: clicks report to Adjust, Mixpanel and Grab; BaseActivity forwards its lifecycle and styles the title. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	@Test
	public void clickReportsEverywhereAndLifecycleAndTitleFollow() {
		ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
		WelcomeActivity welcome = controller.get();

		// Takes the first metric-affecting span on the title's first character and applies it to a
		// fresh paint, so the typeface it sets can be read back.
		MetricAffectingSpan span = ((Spanned) welcome.getTitle()).getSpans(0, 1, MetricAffectingSpan.class)[0];
		TextPaint paint = new TextPaint();
		span.updateDrawState(paint);
		assertEquals(ChatApp.getInstance().getTypeface("fonts/Friz Quadrata Regular.ttf"), paint.getTypeface());

		welcome.findViewById(R.id.signIn).performClick();
		controller.pause().stop();
		assertEquals(List.of("handleStart", "handleResume", "customEvent welcome_sign_in null", "handlePause", "handleStop"), grabLog());

		// onDestroy flushes Mixpanel; a click on the next screen must still reach it.
		controller.destroy();
		Robolectric.buildActivity(WelcomeActivity.class).setup().get().findViewById(R.id.signIn).performClick();
		String db = welcome.getDatabasePath("mixpanel").getPath();
		// split with limit -1 keeps trailing empty pieces, so a length of 3 means exactly two
		// occurrences across all stored rows: one click from each screen.
		TestUtil.waitFor(() -> welcome.getDatabasePath("mixpanel").exists()
				&& mixpanelEvents(db).split("welcome_sign_in", -1).length == 3);
		// The placeholder tokens are refused by the real Adjust SDK, which names the event it got.
		assertTrue(ShadowLog.getLogsForTag("Adjust").stream().anyMatch(i -> i.msg.contains("'welcome_sign_in'")));
	}

	private static List<String> grabLog() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Grab")) {
			messages.add(item.msg);
		}
		return messages;
	}

	private static String mixpanelEvents(String path) {
		StringBuilder all = new StringBuilder();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT data FROM events", null)) {
			while (c.moveToNext()) {
				all.append(c.getString(0));
			}
		} catch (RuntimeException noTableYet) {
			return "";
		} finally {
			db.close();
		}
		return all.toString();
	}
}
