/*
 * Hashes a string to a lower-case hex MD5 digest. The Java platform requires both MD5 and UTF-8,
 * so the checked exceptions are rethrown unchecked.
 */
package com.galrania.core.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
	/**
	 * MD5 of the string's UTF-8 bytes as lower-case hex
	 */
	public static String getMD5String(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Masking with 0xff keeps negative bytes positive, and %02x pads, so byte 0x0a
				// prints as "0a" rather than "a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
