/*
 * Decodes a byte array with an explicit Charset instead of the platform default.
 */
package com.galrania.core.util;

import java.nio.charset.Charset;

public class ByteUtil {
	public static String byteToString(byte[] bytes, Charset charset) {
		return new String(bytes, charset);
	}
}
