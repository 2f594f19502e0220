// Stand-in for com.ooyala.android.OoyalaPlayer of the Ooyala Android SDK (not served by any
// registry). A plain player: it holds the embed code and a playing/paused/suspended state, and
// tells the layout attached to it (see ui.AbstractOoyalaPlayerLayoutController) to redraw.
package com.ooyala.android;

public class OoyalaPlayer {
	public enum State { INIT, READY, PLAYING, PAUSED, SUSPENDED }

	private String embedCode;
	private State state = State.INIT;
	private OoyalaPlayerLayout layout;

	public OoyalaPlayer(String pcode, PlayerDomain domain) {
	}

	/** Attaches the layout that renders this player (done by the layout controller). */
	public void setLayout(OoyalaPlayerLayout layout) {
		this.layout = layout;
		changed();
	}

	public boolean setEmbedCode(String embedCode) {
		this.embedCode = embedCode;
		state = embedCode == null ? State.INIT : State.READY;
		changed();
		return embedCode != null;
	}

	public String getEmbedCode() {
		return embedCode;
	}

	public State getState() {
		return state;
	}

	public void play() {
		if (embedCode != null) {
			state = State.PLAYING;
			changed();
		}
	}

	public void suspend() {
		if (embedCode != null) {
			state = State.SUSPENDED;
			changed();
		}
	}

	public void resume() {
		if (state == State.SUSPENDED) {
			state = State.PAUSED;
			changed();
		}
	}

	private void changed() {
		if (layout != null) {
			layout.render(this);
		}
	}
}
