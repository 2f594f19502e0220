package com.parse;

/**
 * Clears the Parse SDK's static state (package-private in the SDK), so that Parse.initialize can run
 * again when Robolectric re-creates the application for the next test. Called by TestChatApp.
 */
public final class ParseTestReset {
	private ParseTestReset() {
	}

	public static void reset() {
		Parse.destroy();
		Parse.disableLocalDatastore();
	}
}
