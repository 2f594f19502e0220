// Stand-in for com.ooyala.android.OoyalaAPIClient of the Ooyala Android SDK (not served by any
// registry): a small client of the Backlot API v2. Requests are signed as Backlot v2 wants
// (api_key, expires, signature = base64 of SHA-256 over secret + method + path + sorted params,
// first 43 characters). Unlike the SDK, which always talks to Ooyala's host, it takes the API
// endpoint (scheme://host:port) as its first argument.
package com.ooyala.android;

import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

public class OoyalaAPIClient {
	private static final long EXPIRES_SECONDS = 15 * 60;

	private final String endpoint;
	private final String apiKey;
	private final String secretKey;

	public OoyalaAPIClient(String endpoint, String apiKey, String secretKey) {
		this.endpoint = endpoint;
		this.apiKey = apiKey;
		this.secretKey = secretKey;
	}

	/**
	 * GETs uri (a path such as /v2/assets) with the given query parameters and returns the JSON
	 * body, or null when the request fails.
	 */
	public JSONObject objectFromBacklotAPI(String uri, Map<String, String> params) {
		try {
			TreeMap<String, String> signed = new TreeMap<String, String>(params);
			signed.put("api_key", apiKey);
			signed.put("expires", String.valueOf(System.currentTimeMillis() / 1000 + EXPIRES_SECONDS));
			StringBuilder toSign = new StringBuilder(secretKey).append("GET").append(uri);
			StringBuilder query = new StringBuilder();
			for (Map.Entry<String, String> e : signed.entrySet()) {
				toSign.append(e.getKey()).append('=').append(e.getValue());
				query.append(query.length() == 0 ? '?' : '&').append(encode(e.getKey())).append('=').append(encode(e.getValue()));
			}
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(toSign.toString().getBytes("UTF-8"));
			String signature = Base64.encodeToString(digest, Base64.NO_WRAP).substring(0, 43);
			query.append("&signature=").append(encode(signature));

			HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + uri + query).openConnection();
			try {
				int code = connection.getResponseCode();
				InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; in != null && (n = in.read(buffer)) > 0; ) {
					body.write(buffer, 0, n);
				}
				if (code != 200) {
					Log.e("OoyalaAPIClient", uri + ": HTTP " + code + " " + body.toString("UTF-8"));
					return null;
				}
				return new JSONObject(body.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.e("OoyalaAPIClient", uri, e);
			return null;
		}
	}

	private static String encode(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}
}
