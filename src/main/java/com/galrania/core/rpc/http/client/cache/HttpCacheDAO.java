/*
 * Singleton map from cache key to HttpCacheItem, held only in memory, so it starts empty in each
 * process. A ConcurrentHashMap lets download threads write while other threads read. Saving an
 * existing key replaces its item.
 */
package com.galrania.core.rpc.http.client.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory index of downloaded files by cache key.
 */
public class HttpCacheDAO {
	private static HttpCacheDAO instance;
	private Map<String, HttpCacheItem> items = new ConcurrentHashMap<String, HttpCacheItem>();

	private HttpCacheDAO() {
	}

	public static HttpCacheDAO getInstance() {
		if (instance != null)
			return instance;
		synchronized (HttpCacheDAO.class) {
			if (instance == null) {
				instance = new HttpCacheDAO();
			}
		}
		return instance;
	}

	public HttpCacheItem getFileIndexItem(String key) {
		return items.get(key);
	}

	public void saveFileIndexItem(String key, HttpCacheItem item) {
		items.put(key, item);
	}
}
