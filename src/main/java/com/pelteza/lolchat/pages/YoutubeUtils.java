package com.pelteza.lolchat.pages;

import com.pelteza.lolchat.ChatApp;
import com.pelteza.lolchat.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Blocking calls to the YouTube Data API v3, whose base URL is the youtube_api_url setting. Every
 * request carries the API key and the Referer the key is restricted to.
 */
public class YoutubeUtils {

	static String getApiBase() {
		return ChatApp.getInstance().getString(R.string.youtube_api_url);
	}

	public static JSONObject httpGet(String url, String referer) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestProperty("Referer", referer);
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; in != null && (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			if (code != 200) {
				throw new IOException("HTTP " + code + " " + body.toString("UTF-8"));
			}
			return new JSONObject(body.toString("UTF-8"));
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The id of the playlist holding the uploads of the channel with this user name.
	 */
	public static String getUploadsId(String username, String youtubeApiKey, String referer) throws Exception {
		String url = String.format("%s/channels?part=contentDetails&forUsername=%s&key=%s",
				getApiBase(), encode(username), encode(youtubeApiKey));
		return httpGet(url, referer).getJSONArray("items").getJSONObject(0)
				.getJSONObject("contentDetails").getJSONObject("relatedPlaylists").getString("uploads");
	}

	/**
	 * The first page of the playlist's items.
	 */
	public static JSONObject getPlayListJson(String playListId, String youtubeApiKey, String referer) throws Exception {
		String url = String.format("%s/playlistItems?part=snippet&playlistId=%s&key=%s",
				getApiBase(), encode(playListId), encode(youtubeApiKey));
		return httpGet(url, referer);
	}

	public static Long getVideoViewCount(String videoId, String youtubeApiKey, String referer) throws Exception {
		String url = String.format("%s/videos?part=statistics&id=%s&key=%s",
				getApiBase(), encode(videoId), encode(youtubeApiKey));
		return Long.valueOf(httpGet(url, referer).getJSONArray("items").getJSONObject(0)
				.getJSONObject("statistics").getString("viewCount"));
	}

	private static String encode(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}
}
