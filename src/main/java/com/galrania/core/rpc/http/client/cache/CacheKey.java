/*
 * Turns any string into a fixed-length, file-name-friendly key of 32 lower-case hex characters
 * produced by MD5Util.
 */
package com.galrania.core.rpc.http.client.cache;

import com.galrania.core.util.MD5Util;

/**
 * Cache keys are the MD5 hex of a url or path.
 */
public class CacheKey {
	public static String getCacheKey(String str) {
		return MD5Util.getMD5String(str);
	}
}
