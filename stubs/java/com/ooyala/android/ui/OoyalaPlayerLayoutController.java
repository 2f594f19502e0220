// Stand-in for com.ooyala.android.ui.OoyalaPlayerLayoutController of the Ooyala Android SDK (not
// served by any registry): the default (inline) layout controller.
package com.ooyala.android.ui;

import com.ooyala.android.OoyalaPlayer;
import com.ooyala.android.OoyalaPlayerLayout;

public class OoyalaPlayerLayoutController extends AbstractOoyalaPlayerLayoutController {
	public OoyalaPlayerLayoutController(OoyalaPlayerLayout layout, OoyalaPlayer player) {
		super(layout, player);
	}
}
