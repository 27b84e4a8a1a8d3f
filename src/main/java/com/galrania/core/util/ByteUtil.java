package com.galrania.core.util;

import java.nio.charset.Charset;

public class ByteUtil {
	/**
	 * Decodes the bytes, null for null bytes.
	 */
	public static String byteToString(byte[] bytes, Charset charset) {
		if (bytes == null)
			return null;
		return new String(bytes, charset);
	}
}
