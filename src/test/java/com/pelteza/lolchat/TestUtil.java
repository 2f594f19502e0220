package com.pelteza.lolchat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Shared test helpers.
 * - The outside servers must run (bash stubs/start.sh) before the tests.
 * - Robolectric keeps the main looper paused: Bolts UI continuations and Firebase listeners only run
 *   when it is idled, so wait for a state with waitFor(() -> ...), which idles it in a loop.
 * - Parse's static state is reset automatically before every test: Robolectric runs TestChatApp
 *   (ChatApp plus com.parse.ParseTestReset.reset() before onCreate) in place of ChatApp.
 * - The Firebase client keeps its repo and listeners for the whole JVM: use fresh users/rooms per
 *   test (names with System.nanoTime()).
 */
public final class TestUtil {
	public static final long TIMEOUT_MS = 20000;

	private TestUtil() {
	}

	/** Idles the main looper every 20 ms until cond holds; fails after 20 s. */
	public static void waitFor(BooleanSupplier cond) {
		waitFor(cond, TIMEOUT_MS);
	}

	public static void waitFor(BooleanSupplier cond, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met within " + timeoutMs + " ms");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
