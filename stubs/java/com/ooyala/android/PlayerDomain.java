// Stand-in for com.ooyala.android.PlayerDomain of the Ooyala Android SDK (not served by any
// registry): the domain the player says it is embedded in.
package com.ooyala.android;

public class PlayerDomain {
	public PlayerDomain(String domain) {
	}
}
