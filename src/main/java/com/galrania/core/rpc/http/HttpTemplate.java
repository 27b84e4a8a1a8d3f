/*
 * Blocking HTTP helpers meant to run inside a command's go(). exchange and postForForm share
 * request(), which may write a form body before readBody() fills the Result. download() instead
 * streams to a temp file and reports progress through the command. Every path sets either
 * result.object or result.message and disconnects afterwards. Any status other than 200 counts as
 * failure.
 */
package com.galrania.core.rpc.http;

import com.galrania.core.ApplicationContext;
import com.galrania.core.rpc.Result;
import com.galrania.core.rpc.command.SimpleBaseCommand;
import com.galrania.core.rpc.http.client.cache.CacheKey;
import com.galrania.core.rpc.http.client.cache.HttpCacheDAO;
import com.galrania.core.rpc.http.client.cache.HttpCacheItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP calls through HttpURLConnection. A Result's object is the body as a String for
 * application/json, else its bytes; null on failure, with message saying why.
 */
public class HttpTemplate {
	/**
	 * GET
	 */
	public Result exchange(String url) {
		return request(url, null);
	}

	/**
	 * x-www-form-urlencoded POST (UTF-8)
	 */
	public Result postForForm(String url, Map<String, String> params) {
		return request(url, params);
	}

	/**
	 * Saves the body in the cache dir under the CacheKey of the url's path, records it in
	 * HttpCacheDAO (temp until done) and reports progress to the command. The Result's object
	 * is the file's absolute path.
	 */
	public Result download(String url, SimpleBaseCommand command) {
		Result result = new Result();
		HttpURLConnection conn = null;
		File part = null;
		try {
			// The key is the MD5 of the url's path only, so urls that differ just in their query
			// string share one file.
			String key = CacheKey.getCacheKey(new URL(url).getPath());
			File dir = ApplicationContext.getInstance().getApplication().getCacheDir();
			File file = new File(dir, key);
			// Registered as temp before the request is made, so readers of HttpCacheDAO can see an
			// unfinished entry; on any failure it stays marked temp.
			HttpCacheItem item = new HttpCacheItem(file.getAbsolutePath(), true);
			HttpCacheDAO.getInstance().saveFileIndexItem(key, item);

			conn = (HttpURLConnection) new URL(url).openConnection();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				result.message = "HTTP " + code + " " + conn.getResponseMessage();
				return result;
			}
			// This is -1 when the server sends no length, and it is passed to update() unchanged.
			long total = conn.getContentLength();
			long soFar = 0;
			// written to its own file first, so two downloads of one url do not mix
			part = File.createTempFile(key, ".part", dir);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					soFar += n;
					// Called after every buffer read; each call posts one update() to the main
					// looper.
					command.publishProgress(total, soFar);
				}
			} finally {
				out.close();
				in.close();
			}
			// Moves the finished part onto the key's name; a false return becomes an IOException
			// so the message says which files were involved.
			if (!part.renameTo(file))
				throw new IOException("can not rename " + part + " to " + file);
			item.setTemp(false);
			result.object = file.getAbsolutePath();
		} catch (IOException e) {
			result.message = e.toString();
		} finally {
			// Removes a partial file after any failure; after a successful rename the part path no
			// longer exists, and delete just returns false.
			if (part != null)
				part.delete();
			if (conn != null)
				conn.disconnect();
		}
		return result;
	}

	// a GET without a form, else a form POST
	private Result request(String url, Map<String, String> form) {
		Result result = new Result();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (form != null) {
				StringBuilder body = new StringBuilder();
				// Pairs are joined as k=v&k=v with both sides URL-encoded, e.g. {q: "a b"} becomes
				// q=a+b.
				for (Map.Entry<String, String> entry : form.entrySet()) {
					if (body.length() > 0)
						body.append('&');
					body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
				byte[] bytes = body.toString().getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = conn.getOutputStream();
				out.write(bytes);
				out.close();
			}
			// For a GET nothing has been written yet, so the getResponseCode call inside readBody
			// is what sends the request.
			readBody(conn, result);
		} catch (IOException e) {
			result.message = e.toString();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return result;
	}

	private void readBody(HttpURLConnection conn, Result result) throws IOException {
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			result.message = "HTTP " + code + " " + conn.getResponseMessage();
			return;
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				bytes.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		String type = conn.getContentType();
		// contains() also matches variants such as "application/json; charset=utf-8"; the text is
		// decoded as UTF-8 whatever charset the header names.
		if (type != null && type.contains("application/json")) {
			result.object = bytes.toString("UTF-8");
		} else {
			result.object = bytes.toByteArray();
		}
	}
}
