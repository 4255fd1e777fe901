/*
 * Fetches a URL with a plain GET, gathers the body in memory through a 1 KB buffer and decodes it
 * as UTF-8 before building the JSONObject.
 */
package ixrivel.download.video.utils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JSONParser {

	/**
	 * GETs the URL and parses the body; null when the request or the parse fails.
	 */
	public JSONObject getJSONFromUrl(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// An HTTP error status makes getInputStream throw, which the catch also turns into
			// null.
			InputStream input = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			while ((length = input.read(buffer)) > 0) {
				body.write(buffer, 0, length);
			}
			input.close();
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}
}
