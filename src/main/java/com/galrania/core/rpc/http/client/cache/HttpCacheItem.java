/*
 * Pairs a file path with a temp flag. temp is volatile because the downloading thread clears it
 * while other threads may be reading it.
 */
package com.galrania.core.rpc.http.client.cache;

/**
 * A downloaded file; temp while its download is unfinished.
 */
public class HttpCacheItem {
	private String path;
	private volatile boolean temp;

	public HttpCacheItem(String path, boolean temp) {
		this.path = path;
		this.temp = temp;
	}

	public String getPath() {
		return path;
	}

	public boolean isTemp() {
		return temp;
	}

	public void setTemp(boolean temp) {
		this.temp = temp;
	}
}
