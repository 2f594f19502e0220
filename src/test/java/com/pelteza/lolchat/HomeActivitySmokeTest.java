package com.pelteza.lolchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Harness check: the app starts and the launcher sends a signed-out user to WelcomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivitySmokeTest {
	@Test
	public void signedOutUserGoesToWelcome() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(home.isFinishing());
	}
}
