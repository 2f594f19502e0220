package com.pelteza.lolchat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import bolts.Task;

import com.pelteza.lolchat.model.TCUser;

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

	/** Waits for the task; its error fails the test. */
	public static <T> T await(Task<T> task) {
		waitFor(task::isCompleted);
		if (task.isFaulted()) throw new AssertionError(task.getError());
		return task.getResult();
	}

	/** Signs up a user with a finished profile and a unique name; it becomes the current user. */
	public static TCUser signUp(String first) {
		TCUser u = new TCUser();
		long n = System.nanoTime();
		u.setUsername(first + n);
		u.setPassword("pw");
		u.set_firstName(first);
		u.set_lastName("T" + n);
		u.set_alias(first + n);
		u.set_onboardingStatus(4);
		await(u.signUpInBackground());
		return u;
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
