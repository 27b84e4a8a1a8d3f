/*
 * Plain GET helper that returns the body as UTF-8 text, with readMyInputStream draining the stream
 * into memory.
 */
package com.prisario.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	/**
	 * 把输入流读成 UTF-8 文本
	 */
	public static String readMyInputStream(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = is.read(buffer)) != -1) {
			baos.write(buffer, 0, len);
		}
		is.close();
		return new String(baos.toByteArray(), "UTF-8");
	}

	/**
	 * GET 请求，返回响应文本；失败或状态码不是 200 时返回 ""
	 */
	public static String doGet(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Any status other than 200, and any exception, falls through to the empty-string
			// return, so callers cannot tell a failure from an empty body.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return readMyInputStream(conn.getInputStream());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return "";
	}
}
