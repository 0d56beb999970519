/*
 * URL helpers: a network call that shortens a URL through a JSON shortener API, a reversible
 * character shift confined to the range '-'..'z', and a rewrite of thumbnail URLs that shifts
 * their embedded target URL. secureEncodeMiniWebUrl is the only caller of encryptCaesarCipher
 * shown; decryptCaesarCipher reverses it.
 */
package com.velrivik.android.data.util;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class URLUtils {
	/**
	 * The shifted range spans '-' (45) to 'z' (122), 78 characters; characters outside it pass
	 * through unchanged.
	 */
	final static int ENCRYPT_LOWER = '-';
	final static int ENCRYPT_UPPER = 'z';
	final static int ENCRYPT_OFFSET = 3;   //how far to shift
	
	/**
	 * Blocking HTTP POST, so it must run off the UI thread. The target URL is encoded into the
	 * query string and the reply's "shorturl" value is returned; any protocol, I/O or JSON failure
	 * leaves the original url as the result.
	 */
	public static String getShortenURL (final String url) {
		String shortenURL = url;
		final HttpPost request;

		request = new HttpPost("http://shortener.example/u/yourls-api.php?format=json&action=shorturl&url=" + Uri.encode(url));

		try {
			// the account travels in the form body, not in the query string
			final List<NameValuePair> account = new ArrayList<NameValuePair>();
			account.add(new BasicNameValuePair("username", "YOUR_USERNAME"));
			account.add(new BasicNameValuePair("password", "YOUR_PASSWORD"));
			request.setEntity(new UrlEncodedFormEntity(account, "UTF-8"));

			final HttpResponse httpResponse = new DefaultHttpClient().execute(request);
			final String retSrc = EntityUtils.toString(httpResponse.getEntity());
			final JSONObject result = new JSONObject(retSrc);
			// response will be output to JSONObject
			shortenURL = (String) result.get("shorturl");
		} catch (final ClientProtocolException e) {
		} catch (final IOException e) {
		} catch (final JSONException e) {
		}
		return shortenURL;

	}

	// shifts characters in the range '-'..'z' forward, wrapping around within that range
	public static String encryptCaesarCipher(String url) {
		final StringBuilder crypt = new StringBuilder();

		for (int i = 0; i < url.length(); i++) {
			int value = url.charAt(i);
			if ( value >= ENCRYPT_LOWER && value <= ENCRYPT_UPPER ) {
				value += ENCRYPT_OFFSET;
				if (value > ENCRYPT_UPPER) {
					// Wraps past 'z' to the start of the range: 'y' (121) becomes 124, then 124 +
					// 45 - 123 = 46, which is '.'.
					value = value + ENCRYPT_LOWER - (ENCRYPT_UPPER + 1);
				}
				
			}
			crypt.append((char)value);
		}
		return crypt.toString();

	}
	public static String decryptCaesarCipher(String surl) {
		final StringBuilder crypt = new StringBuilder();
		for (int i = 0; i < surl.length(); i++) {
			int value = surl.charAt(i);
			if ( value >= ENCRYPT_LOWER && value <= ENCRYPT_UPPER ) {
				value -= ENCRYPT_OFFSET;
				if (value < ENCRYPT_LOWER) {
					// Undoes the wrap: '.' (46) becomes 43, then 43 + 123 - 45 = 121, back to 'y'.
					value = value + (ENCRYPT_UPPER + 1) - ENCRYPT_LOWER;
				}
				
			}
			crypt.append((char)value);
		}
		return crypt.toString();
	}
	
	/**
	 * Only URLs beginning with the thumbnail script prefix are changed; all others are returned as
	 * given.
	 */
	public static String secureEncodeMiniWebUrl(String url) {
		String newUrl = url;
		if (url.startsWith("http://images.example/image/getThumbnail.php")) {
			// Limit 2 splits at the first "&url=" only, so any later "&url=" stays inside the
			// target value.
			String[] parts = url.split("&url=",2);
			// An empty target or the literal "null" leaves the URL unchanged.
			if (parts.length == 2 && (parts[1] != null && !parts[1].equals("")) && !parts[1].equals("null")){
				String origUrl = Uri.decode(parts[1]);
				
				// The target is decoded, shifted, re-encoded, and sent under the parameter name
				// surl in place of url.
				newUrl = parts[0] + "&surl=" + Uri.encode(URLUtils.encryptCaesarCipher(origUrl));
				
			}
		}
		return newUrl;
	}
}
