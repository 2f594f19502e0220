// Stand-in for com.twitter.sdk.android.core.TwitterCore (Twitter Kit, not served by a registry): a kit holding its auth config.
package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {
	private final TwitterAuthConfig authConfig;

	public TwitterCore(TwitterAuthConfig authConfig) {
		this.authConfig = authConfig;
	}
}
