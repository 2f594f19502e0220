package com.pelteza.lolchat;

import com.parse.ParseTestReset;

/**
 * Robolectric runs this in place of ChatApp (its "Test" + application name rule): Parse's static
 * state from the previous test is cleared before ChatApp.onCreate initialises Parse again.
 */
public class TestChatApp extends ChatApp {
	@Override
	public void onCreate() {
		ParseTestReset.reset();
		super.onCreate();
	}
}
