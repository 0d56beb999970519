/*
 * Turns a byte array into an MD5 hex string, with a new digest for each call.
 */
package com.velrivik.android.data.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {

	/**
	 * MD5 of input as 32 lowercase hex characters. Used for password hashes sent to the server
	 * and for cache keys.
	 */
	public static String getMD5(byte[] input) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(input);
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Each byte gives two hex digits, high nibble first. Masking with 0xf drops the
				// sign-extended bits, so the byte -1 gives "ff", and a 16-byte digest gives 32
				// characters.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// every Java platform provides MD5
			throw new IllegalStateException(e);
		}
	}
}
