/*
 * Holds the key and referer strings that YouTube view-count requests send.
 */
package com.pelteza.lolchat.pages;

public class YoutubeConsts {
	public static final String YOUTUBE_API_KEY_DATA   = "YOUR_YOUTUBE_DATA_API_KEY";
	public static final String YOUTUBE_API_KEY_PLAYER = "YOUR_YOUTUBE_PLAYER_API_KEY";
	public static final String YOUTUBE_REFERER_DATA   = "http://lolesports.com";
}
