/*
 * Sends the link code to the site's link endpoint as a GET, with the code URL-encoded, reads the
 * whole JSON body, and takes api_key from it only when status_code is 1. Any other outcome leaves
 * the result null.
 */
package com.elvizo.unofficial.defusalkit.login;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a link code shown on the site into the user's API key.
 */
public class DKBoxeeLogin {

	private static final int STATUS_OK = 1;

	/**
	 * Blocks on the network, so call it off the main thread. Returns null when the site refuses
	 * the code or cannot be reached.
	 */
	public static String getApiKeyFromLinkCode(String code) {
		String apiKey = null;
		HttpURLConnection conn = null;
		try {
			// The site address can be overridden through a JVM system property, the same one
			// GBVBUtilities reads for its site address.
			String site = System.getProperty("gbvb.site.url", "https://www.elvizo.com");
			URL reqUrl = new URL(site + "/api/link/?link_code=" + URLEncoder.encode(code, "UTF-8") + "&format=json");
			conn = (HttpURLConnection) reqUrl.openConnection();

			// Any 2xx status counts as an answer. Other statuses skip parsing and keep apiKey
			// null.
			if (conn.getResponseCode() / 100 == 2) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				StringBuilder response = new StringBuilder();
				String chunk;
				while ((chunk = reader.readLine()) != null)
					response.append(chunk);
				reader.close();

				JSONObject jsonObject = new JSONObject(response.toString());
				// A missing status_code reads as 0, and a missing api_key gives null through the
				// null fallback.
				if (jsonObject.optInt("status_code") == STATUS_OK)
					apiKey = jsonObject.optString("api_key", null);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return apiKey;
	}
}
