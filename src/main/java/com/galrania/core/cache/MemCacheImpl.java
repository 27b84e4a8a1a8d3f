/*
 * Wraps an LruCache of bitmaps keyed by string, where each entry's weight is its pixel byte count,
 * so eviction is by memory used rather than by entry count.
 */
package com.galrania.core.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmap memory cache, sized by bitmap bytes. mallocSpace must be called before use.
 */
public class MemCacheImpl {
	private Context context;
	private LruCache<String, Bitmap> cache;

	public MemCacheImpl(Context context) {
		this.context = context;
	}

	/**
	 * Takes 1/8 of the app's memory class.
	 */
	public void mallocSpace() {
		int memoryClass = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// The budget is in bytes and memoryClass is in megabytes, so a 64 MB class gives
		// 1024*1024*64/8 = 8388608 bytes.
		cache = new LruCache<String, Bitmap>(1024 * 1024 * memoryClass / 8) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public Bitmap readCache(String key) {
		return cache.get(key);
	}

	public void writeCache(String key, Bitmap bitmap) throws CacheOutException {
		// Rejected up front because LruCache would otherwise store the bitmap and then trim
		// everything, the new entry included.
		if (bitmap.getRowBytes() * bitmap.getHeight() > cache.maxSize())
			throw new CacheOutException("bitmap larger than the cache");
		cache.put(key, bitmap);
	}

	public void clear() {
		cache.evictAll();
	}
}
