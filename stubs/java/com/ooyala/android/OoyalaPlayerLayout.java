// Stand-in for com.ooyala.android.OoyalaPlayerLayout of the Ooyala Android SDK (not served by any
// registry). Renders the player as a black frame with a line of text: the state and embed code,
// plus the controls overlay once shown (a second line).
package com.ooyala.android;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class OoyalaPlayerLayout extends FrameLayout {
	private final TextView status;
	private final TextView controls;

	public OoyalaPlayerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
		status = new TextView(context);
		status.setTextColor(Color.WHITE);
		status.setGravity(Gravity.CENTER);
		addView(status, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		controls = new TextView(context);
		controls.setTextColor(Color.YELLOW);
		controls.setText("\u25B6 \u275A\u275A");
		controls.setVisibility(GONE);
		addView(controls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
	}

	void render(OoyalaPlayer player) {
		status.setText(player.getState() + " " + (player.getEmbedCode() == null ? "" : player.getEmbedCode()));
	}

	public void showControls() {
		controls.setVisibility(VISIBLE);
	}
}
