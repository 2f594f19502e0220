// Stand-in for com.grab.Grab.Grab (Grab analytics SDK, not served by a registry): logs the events and lifecycle calls it gets.
package com.grab.Grab;

import android.util.Log;

import java.util.Map;

public class Grab {
	private static final String TAG = "Grab";

	public static void customEvent(String name, Map<String, Object> properties) {
		Log.i(TAG, "customEvent " + name + " " + properties);
	}

	public static void handleResume() {
		Log.i(TAG, "handleResume");
	}

	public static void handlePause() {
		Log.i(TAG, "handlePause");
	}

	public static void handleStart() {
		Log.i(TAG, "handleStart");
	}

	public static void handleStop() {
		Log.i(TAG, "handleStop");
	}
}
