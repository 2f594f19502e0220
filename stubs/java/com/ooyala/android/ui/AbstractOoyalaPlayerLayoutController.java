// Stand-in for com.ooyala.android.ui.AbstractOoyalaPlayerLayoutController of the Ooyala Android
// SDK (not served by any registry): binds a player to the layout that renders it and owns its
// controls overlay.
package com.ooyala.android.ui;

import com.ooyala.android.OoyalaPlayer;
import com.ooyala.android.OoyalaPlayerLayout;

public abstract class AbstractOoyalaPlayerLayoutController {
	private final OoyalaPlayerControls controls;

	protected AbstractOoyalaPlayerLayoutController(final OoyalaPlayerLayout layout, OoyalaPlayer player) {
		player.setLayout(layout);
		controls = new OoyalaPlayerControls() {
			@Override
			public void show() {
				layout.showControls();
			}
		};
	}

	public OoyalaPlayerControls getControls() {
		return controls;
	}
}
