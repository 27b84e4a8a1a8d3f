/*
 * Thread that streams one url to a file on external storage and reports progress in two ways. The
 * latest percent goes into the shared download map under id. A Handler message carries id in arg1
 * and the file name in its data bundle. The map is written from this thread while the handler's
 * thread reads it.
 */
package com.prisario.util;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 下载线程：把 url 下载到外部存储根目录下的 name 文件，进度记在 download 里，
 * 并通知 DownloadService 的 handler（3 进度，2 完成，0 异常，4 取消）
 */
public class MyDownThread extends Thread {
	private String url;
	private int id;
	private String name;
	private Map<Integer, Integer> download;
	private Handler handler;
	private boolean cancel;

	public MyDownThread(String url, int id, String name, Map<Integer, Integer> download, Handler handler, boolean cancel) {
		this.url = url;
		this.id = id;
		this.name = name;
		this.download = download;
		this.handler = handler;
		this.cancel = cancel;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				sendMessage(0, "下载失败");
				return;
			}
			// This is -1 when the server sends no length; in that case no percentages are reported
			// until the final 100.
			long length = conn.getContentLength();
			File file = new File(Environment.getExternalStorageDirectory(), name);
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			long count = 0;
			int lastPercent = 0;
			int numread;
			try {
				while ((numread = is.read(buf)) != -1) {
					if (cancel) {
						sendMessage(4, "下载已取消");
						return;
					}
					fos.write(buf, 0, numread);
					count += numread;
					if (length > 0) {
						// The long arithmetic keeps count*100 from overflowing; e.g. 512 of 2048
						// bytes gives 25. A message goes out only when the whole percent rises, so
						// a file sends at most 100 progress messages.
						int percent = (int) (count * 100 / length);
						if (percent > lastPercent) {
							lastPercent = percent;
							download.put(id, percent);
							sendMessage(3, null);
						}
					}
				}
			} finally {
				// Closed in finally, so both streams are released on the cancel return and on read
				// errors too.
				fos.close();
				is.close();
			}
			download.put(id, 100);
			sendMessage(2, file);
		} catch (Exception e) {
			e.printStackTrace();
			sendMessage(0, "下载失败");
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void sendMessage(int what, Object obj) {
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.arg1 = id;
		msg.obj = obj;
		msg.getData().putString("name", name);
		handler.sendMessage(msg);
	}
}
