// Stand-in for com.ooyala.android.ui.OoyalaPlayerControls of the Ooyala Android SDK (not served
// by any registry): the controls overlay of a player layout.
package com.ooyala.android.ui;

public interface OoyalaPlayerControls {
	void show();
}
